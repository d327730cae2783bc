/*
 * The fallback handed to CustomTabActivityHelper.openCustomTab: it starts an ACTION_VIEW intent
 * from the given activity.
 */
package com.norretra.monetbil.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page with whatever app views the URI, where no browser supports Custom Tabs.
 */
public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {
    @Override
    public void openUri(Activity activity, Uri uri) {
        // If no app handles ACTION_VIEW for the URI, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
