package com.obnezo.app.audio;

import android.net.Uri;

/**
 * Events for recording, cancelling, sending and playing an audio note, which is passed on as a
 * Uri.
 */
public interface AudioNoteListener {
    void onStartRecording(); //Start recording sound
    void onCancelRecording(); //User canceled recording - should discard recorded sound, if any
    void onSendAudioNote(Uri audioNoteUri);
    void onPlayingError(int w1, int w2, Exception e);
    void onRecordingError(Exception e);
    void onPressTooShort();
}
