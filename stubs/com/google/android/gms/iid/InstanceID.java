/*
 * Stand-in for the push service's InstanceID (play-services-iid), which no registry here serves.
 * It keeps a random id for each install in private preferences and makes tokens from that id and
 * getToken's arguments, with no call to a server.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid.InstanceID";
    private static final String ID = "id";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    private synchronized String getId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(ID, id).commit();
        }
        return id;
    }

    /** A token that names this install, the sender it is for and the scope. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        // Built locally with no network call. play-services-iid obtains the token from the push
        // service's servers instead.
        return getId() + ":" + authorizedEntity + ":" + scope;
    }
}
