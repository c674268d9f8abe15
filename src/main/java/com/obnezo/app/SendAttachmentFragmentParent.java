/*
 * Callbacks that attachment fragments use to hand their selection to the hosting activity.
 */
package com.obnezo.app;

import com.obnezo.app.youtube.YoutubeEntry;

public interface SendAttachmentFragmentParent {
    void sendYoutubeAttachment(YoutubeEntry entry);

    void sendPlaceAttachment(String mediaUri);
}
