/*
 * Static accessors over one private SharedPreferences file: each setter opens an editor and
 * commits, and each getter reads back with a default. Values therefore last across process
 * restarts, and any Context of the app sees the same data.
 */
package com.norretra.monetbil.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The widget's settings kept across launches in private SharedPreferences: the permission flags
 * and saved strings such as the push token.
 */
public class MonetbilSession {
    /**
     * Names the file itself; changing it leaves values saved under the old name unreadable.
     */
    public static final String PREFS = "com.norretra.monetbil.android.SESSION";
    public static final String CAN_CALL_PHONE = "com.norretra.monetbil.android.CAN_CALL_PHONE";
    public static final String CAN_READ_SMS = "com.norretra.monetbil.android.CAN_READ_SMS";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void canCallPhone(Context context, boolean canCallPhone) {
        // commit writes synchronously on the calling thread and returns a success flag that this
        // method does not pass on.
        getPreferences(context).edit().putBoolean(CAN_CALL_PHONE, canCallPhone).commit();
    }

    public static boolean canCallPhone(Context context) {
        // Defaults to false, so a permission counts as refused until an answer has been stored.
        return getPreferences(context).getBoolean(CAN_CALL_PHONE, false);
    }

    public static void canReadSMS(Context context, boolean canReadSMS) {
        getPreferences(context).edit().putBoolean(CAN_READ_SMS, canReadSMS).commit();
    }

    public static boolean canReadSMS(Context context) {
        return getPreferences(context).getBoolean(CAN_READ_SMS, false);
    }

    /**
     * Strings share the file with the two flags; saving a string under CAN_CALL_PHONE or
     * CAN_READ_SMS would make the boolean getters throw ClassCastException.
     */
    public static void save(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        // Null when the key was never saved.
        return getPreferences(context).getString(key, null);
    }
}
