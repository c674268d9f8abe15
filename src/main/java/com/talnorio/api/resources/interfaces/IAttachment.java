/*
 * Describes a media attachment: its type, caption, URLs, size, owning message id, and comment and
 * tag lists, with a setter for every getter.
 */
package com.talnorio.api.resources.interfaces;

import java.util.List;

public interface IAttachment  extends IResourceObject {

    String getType();

    String getCaption();

    String getUrl();

    String getThumbnailUrl();

    long getSize();

    String getMessageId();

    /**
     * The comment count is set apart from setComments, so it need not equal the size of
     * getComments().
     */
    long getCommentCount();

    List<IComment> getComments();

    List<ITag> getTags();

    void setType(String type);

    void setCaption(String caption);

    void setUrl(String url);

    void setThumbnailUrl(String thumbnailUrl);

    void setSize(long size);

    void setMessageId(String messageId);

    void setCommentCount(long commentCount);

    void setComments(List<IComment> comments);

    void setTags(List<ITag> tags);
}
