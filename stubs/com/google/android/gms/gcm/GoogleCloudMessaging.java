// Stand-in for Google Cloud Messaging (a client of the Play services app, which no machine here has): registration
// gives this install an id; messages reach the app as the broadcast that its push receiver reads, sent by the
// server stand-in.
package com.google.android.gms.gcm;

import android.content.Context;
import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) { this.context = context.getApplicationContext(); }

    public static GoogleCloudMessaging getInstance(Context context) { return new GoogleCloudMessaging(context); }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) throw new IOException("INVALID_SENDER");
        return context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
    }

    public void close() {}
}
