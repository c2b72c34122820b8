/*
 * Stand-in for Google Play services' ConnectionResult, not Play services: the result code that
 * the push code reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
