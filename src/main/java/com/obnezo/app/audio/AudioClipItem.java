/*
 * Holds one clip's playback state, one of the STATE_ constants, plus its progress ratio for
 * display.
 */
package com.obnezo.app.audio;

public class AudioClipItem {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_COMPLETED = 4;

    public int state;
    public float ratio = 0.0f;
}
