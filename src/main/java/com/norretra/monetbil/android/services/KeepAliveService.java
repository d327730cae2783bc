/*
 * Bound service that hands every client the same static Binder and does no work besides accepting
 * the binding.
 */
package com.norretra.monetbil.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {

    private final static Binder sBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return sBinder;
    }
}
