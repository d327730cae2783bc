/*
 * Stand-in for the push service's client class of the same name (play-services-gcm), which no
 * registry here serves: only the member this library uses.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    /** The scope of a token that lets the push service send messages to this install. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
