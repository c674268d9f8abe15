package com.obnezo.mw.sdk.app;

import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Will receive the result of a Request sent to MW, and allow the {@link MWManager} to notify the listeners related with this request
 */
public class MWResultReceiver extends ResultReceiver {

    /**
     * Indicates that a message was processed and can contain matches.
     */
    public static final int RESULT_MESSAGE_PROCESSED = 1;

    /**
     * Indicates that a request has finished
     */
    public static final int RESULT_REQUEST_FINISHED = 2;

    /**
     * Indicates that a request has failed
     */
    public static final int RESULT_REQUEST_FAILED = 3;

    /**
     * Package-private, so only this package creates receivers. Results are posted to the main
     * looper whichever thread calls send().
     */
    MWResultReceiver() {
        super(new Handler(Looper.getMainLooper()));
    }
}
