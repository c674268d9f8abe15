/*
 * A ResultReceiver whose results are delivered on the main thread.
 */
package com.obnezo.sdk.app;

import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

class AppResultReceiver extends ResultReceiver {

    AppResultReceiver() {
        super(new Handler(Looper.getMainLooper()));
    }

}
