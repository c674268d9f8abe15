/*
 * A gallery summary: topic, latest attachment, and total and new attachment counts as longs, each
 * with a setter.
 */
package com.talnorio.api.resources.interfaces;

public interface IGallery extends IResourceObject {
    String getTopic();

    IAttachment getLastAttachment();

    long getAttachmentCount();

    long getNewAttachmentCount();

    void setTopic(String topic);

    void setLastAttachment(IAttachment lastAttachment);

    void setAttachmentCount(long attachmentCount);

    void setiNewAttachmentCount(long newAttachmentCount);
}
