/*
 * Per-message view state for a chat list: the message, cached rendering results, flags for the mw
 * and emoji passes, and an attached audio clip.
 */
package com.obnezo.app;

import android.text.SpannableString;

import com.obnezo.app.audio.AudioClipItem;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.sdk.data.ChatMessage;

import java.util.List;

public class ChatItem {
    public ChatMessage message;
    public SpannableString spanString;
    public boolean mwAdded;
    public boolean isProcessingMws;
    public List<MWMatch> matches;
    public boolean emojiAdded;
    public AudioClipItem audioClipItem;

    public ChatItem(ChatMessage m) {
        message = m;
    }

    /**
     * Built from the message body on the first call and reused afterwards.
     */
    public SpannableString getSpannableString() {
        if (spanString == null) {
            spanString = new SpannableString(message.body);
        }
        return spanString;
    }
}
