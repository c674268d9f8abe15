/*
 * Callback contract for attachment taps: the image, place and video handlers receive the
 * MessageAttachment, while the audio handler receives the whole ChatItem.
 */
package com.obnezo.app.util;

import com.obnezo.app.ChatItem;
import com.obnezo.sdk.data.MessageAttachment;

/**
 * Interface definition for attachement click events.
 */
public interface AttachmentClickListener {

    void onImageAttachmentClick(MessageAttachment attachment);

    void onPlaceAttachmentClick(MessageAttachment attachment);

    void onVideoAttachmentClick(MessageAttachment attachment);

    void onAudioAttachmentClick(ChatItem chatItem);
}
