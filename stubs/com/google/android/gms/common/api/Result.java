/* Stand-in for Google Play services' Result, not Play services: a call's outcome. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
