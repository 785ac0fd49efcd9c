/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base): no served version has the
 * members this app calls, and the real one needs Play services on a device. Only the code the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
