/*
 * Gates logging behind one static flag that is off by default and that every output method checks
 * before it writes. Output goes to the Android log, or to a printed stack trace, and numbers and
 * booleans are turned into strings first.
 */
package com.norretra.monetbil.android.utils;

import android.util.Log;

public class Debugger {

    /**
     * Shared by all callers; while it is false, every method below returns without producing any
     * output.
     */
    private static boolean debugMode = false;
    public static boolean isDebugModeEnabled() {
        return debugMode;
    }

    public static void setDebugModeEnabled(boolean debugMode) {
        Debugger.debugMode = debugMode;
    }

    public static void debug(String key, String message){
        if(debugMode)
            Log.d(key, message);
    }
    public static void debug(String key, boolean message){
        if(debugMode)
            Log.d(key, Boolean.toString(message));
    }
    public static void debug(String key, int message){
        if(debugMode)
            Log.d(key, Integer.toString(message));
    }

    public static void debug(String key, long message){
        if(debugMode)
            Log.d(key, Long.toString(message));
    }

    public static void info(String key, String message){
        if(debugMode)
            Log.i(key, message);
    }

    public static void error(String key, String message){
        if(debugMode)
            Log.e(key, message);
    }

    /**
     * Prints through the exception itself rather than through Log, so the trace goes to standard
     * error instead of a tagged log entry.
     */
    public static void printStackTrace(Exception e){
        if(debugMode)
            e.printStackTrace();
    }
}
