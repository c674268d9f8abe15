// Stand-in for Google Play services (a client of the Play services app, which no machine here has): result codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
