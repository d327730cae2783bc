/*
 * Callback pair that reports when a Custom Tabs client service connects or disconnects.
 */
package com.norretra.monetbil.android.utils;

import androidx.browser.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);
    void onServiceDisconnected();
}
