/*
 * Fetches a GCM registration token on the IntentService worker thread, saves it in MonetbilSession
 * under MONETBIL_GCM_TOKEN, then sends START_PAYMENT_RECEIVE as a local broadcast. startService is
 * the entry point, which MonetbilInstanceIDListenerService also uses when the token is refreshed.
 */
package com.norretra.monetbil.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.norretra.monetbil.android.MonetbilActivity;
import com.norretra.monetbil.android.R;
import com.norretra.monetbil.android.utils.Debugger;
import com.norretra.monetbil.android.utils.MonetbilSession;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class MonetbilGCMRegistrationIntentService extends IntentService {

    public static final String PACKAGE = "com.norretra.monetbil.android.services.MonetbilGCMRegistrationIntentService";

    public static final String MONETBIL_GCM_TOKEN = "MONETBIL_GCM_TOKEN";

    public static void startService(Context context) {
        Intent intent = new Intent(context, MonetbilGCMRegistrationIntentService.class);
        context.startService(intent);
    }

    public MonetbilGCMRegistrationIntentService() {
        // The PACKAGE string becomes the name of the worker thread.
        super(MonetbilGCMRegistrationIntentService.PACKAGE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any failure, such as a network error while getting the token, is logged and skips both
        // the save and the broadcast.
        try {
            // Locks on the interned PACKAGE literal so token fetches in this process run one at a
            // time, and the broadcast goes out only after the token is saved.
            synchronized (PACKAGE) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.monetbil_gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                MonetbilSession.save(getApplicationContext(), MONETBIL_GCM_TOKEN, token);
                MonetbilActivity.sendLocalBroadcast(this, new Intent(MonetbilActivity.START_PAYMENT_RECEIVE));
            }
        } catch (Exception e) {
            Debugger.printStackTrace(e);
        }

    }
}
