/*
 * Stand-in for the push service's receiver of the same name (play-services-gcm), which no
 * registry here serves. The push service delivers each message to it as a broadcast whose extras
 * are the message's data; this stand-in does nothing of its own, so a subclass sees the message
 * as it came.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    /**
     * Empty here. The play-services-gcm receiver passes each message on to a listener service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
