// Stand-in for the Flurry analytics SDK (not served by Maven Central): the members the app calls, recording nothing.
package com.flurry.android;

import android.content.Context;
import java.util.Map;

public final class FlurryAgent {
    public static void setLogEnabled(boolean enabled) {}
    public static void init(Context context, String apiKey) {}
    public static void onStartSession(Context context) {}
    public static void onStartSession(Context context, String apiKey) {}
    public static void onEndSession(Context context) {}
    public static void onEvent(String event) {}
    public static void onEvent(String event, Map<String, String> params) {}
    public static void logEvent(String event) {}
    public static void logEvent(String event, Map<String, String> params) {}
    public static void logEvent(String event, Map<String, String> params, boolean timed) {}
    public static void endTimedEvent(String event) {}
}
