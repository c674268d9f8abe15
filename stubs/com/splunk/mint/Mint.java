// Stand-in for the Splunk MINT crash-reporting SDK (not served by Maven Central): starts no session, sends nothing.
package com.splunk.mint;

import android.content.Context;

public final class Mint {
    public static void initAndStartSession(Context context, String apiKey) {}
}
