package com.obnezo.app.audio;

import android.app.Activity;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obnezo.app.R;
import com.obnezo.app.util.MediaHandler;

import java.io.IOException;

/**
 * Records an audio note while the record button is held down. Releasing the button on it sends the
 * note, releasing it elsewhere or pressing back discards it. The note is written as MPEG-4/AAC into
 * a new file of the audio folder of MediaHandler.
 */
public class AudioNoteManager {
    private static final String TAG = "app_" + AudioNoteManager.class.getSimpleName();
    private static final long MIN_DURATION = 1000; // ms

    private Activity activity;
    private View recordButton;
    private AudioNoteListener listener;
    private MediaRecorder recorder;
    private Uri fileUri;
    private long startTime;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(v, event);
        }
    };

    public AudioNoteManager(Activity activity, View fragmentRoot, AudioNoteListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.recordButton = fragmentRoot.findViewById(R.id.button_record);
    }

    public void init() {
        recordButton.setOnTouchListener(touchListener);
    }

    public void release() {
        recordButton.setOnTouchListener(null);
        if (recorder != null) {
            cancelRecording();
        }
    }

    /**
     * Back discards a note being recorded.
     * @return true when the back press was used.
     */
    public boolean onBackPressed() {
        boolean val = false;
        if (recorder != null) {
            cancelRecording();
            val = true;
        }
        return val;
    }

    private boolean handleTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (recorder != null) {
                    float x = event.getX();
                    float y = event.getY();
                    if (x >= 0 && y >= 0 && x <= v.getWidth() && y <= v.getHeight()) {
                        stopRecording();
                    } else {
                        cancelRecording();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                if (recorder != null) {
                    cancelRecording();
                }
                break;
        }
        return true;
    }

    private void startRecording() {
        fileUri = MediaHandler.getInstance(activity).getNewAudioUri();
        if (fileUri == null) {
            listener.onRecordingError(new IOException("no storage for the audio note"));
            return;
        }
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(fileUri.getPath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "recording failed", e);
            releaseRecorder(false);
            deleteFile();
            listener.onRecordingError(e);
            return;
        }
        startTime = SystemClock.uptimeMillis();
        listener.onStartRecording();
    }

    private void stopRecording() {
        long duration = SystemClock.uptimeMillis() - startTime;
        if (duration < MIN_DURATION) {
            cancelRecording();
            listener.onPressTooShort();
        } else if (releaseRecorder(true)) {
            Uri uri = fileUri;
            fileUri = null;
            listener.onSendAudioNote(uri);
        } else {
            deleteFile();
            listener.onCancelRecording();
            listener.onRecordingError(new IOException("audio note not recorded"));
        }
    }

    private void cancelRecording() {
        releaseRecorder(true);
        deleteFile();
        listener.onCancelRecording();
    }

    /**
     * @return false when stopping failed, i.e. nothing was recorded.
     */
    private boolean releaseRecorder(boolean stop) {
        boolean val = true;
        if (stop) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "stop failed", e);
                val = false;
            }
        }
        recorder.release();
        recorder = null;
        return val;
    }

    private void deleteFile() {
        if (fileUri != null) {
            MediaHandler.getInstance(activity).deleteAttachmentUri(fileUri);
            fileUri = null;
        }
    }
}
