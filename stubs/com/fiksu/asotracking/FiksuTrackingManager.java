// Stand-in for the Fiksu ad-tracking SDK (not served by Maven Central): uploads nothing.
package com.fiksu.asotracking;

import android.content.Context;

public final class FiksuTrackingManager {
    public static void uploadRegistrationEvent(Context context, String username) {}
    public static void uploadPurchaseEvent(Context context, String username, double price, String currency) {}
}
