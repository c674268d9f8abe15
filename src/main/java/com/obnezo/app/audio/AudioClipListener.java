package com.obnezo.app.audio;

import com.obnezo.app.ChatItem;

public interface AudioClipListener {
    void onAudioClipModified(ChatItem chatItem); //Item played, paused, progress, etc
    /**
     * what and extra come from MediaPlayer, or are -1 with a non-null exception when setting the
     * data source failed.
     */
    void onAudioClipError(ChatItem chatItem, int what, int extra, Exception e);
}
