/*
 * Lets the GCM receiver process an incoming push as usual, then repeats the push's extras in a
 * local broadcast with the NOTIFICATION_RECEIVE action so in-app listeners can react.
 */
package com.norretra.monetbil.android.receivers;

import android.content.Context;
import android.content.Intent;

import com.norretra.monetbil.android.MonetbilActivity;
import com.google.android.gms.gcm.GcmReceiver;

public class NotificationsReceiver extends GcmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Intent localIntent = new Intent(MonetbilActivity.NOTIFICATION_RECEIVE);
        localIntent.putExtras(intent.getExtras());
        MonetbilActivity.sendLocalBroadcast(context, localIntent);
    }
}
