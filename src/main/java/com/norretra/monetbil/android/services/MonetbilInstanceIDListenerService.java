/*
 * On an instance ID token refresh, reruns the registration service so a new GCM token is fetched,
 * saved and announced.
 */
package com.norretra.monetbil.android.services;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MonetbilInstanceIDListenerService extends InstanceIDListenerService {

    public static final String PACKAGE = "com.norretra.monetbil.android.services.MonetbilInstanceIDListenerService";

    @Override
    public void onTokenRefresh() {
        MonetbilGCMRegistrationIntentService.startService(this);
    }

}
