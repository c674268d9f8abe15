/*
 * Reads galleries and their attachments and edits captions, comments and photo tags. Every call on
 * a single attachment takes galleryId and attachmentId together.
 */
package com.talnorio.api.resources.interfaces;

import com.talnorio.api.resources.Tag;

import java.util.List;

public interface IGalleryService {
    List<IGallery> getGalleries(String forkFrom, int offset, int limit);

    /**
     * Filters by a since/until window and forkFrom, then pages with offset before limit.
     */
    List<IAttachment> getAttachments(String galleryId, long since, long until, String forkFrom, int offset, int limit);

    IGallery getGallery(String galleryId);

    void deleteAllAttachmentsInGallery(String galleryId);

    void deleteAttachment(String galleryId, String attachmentId);

    IAttachment getAttachment(String galleryId, String attachmentId);

    /**
     * The time window comes after forkFrom here, unlike getAttachments, where since and until come
     * first.
     */
    List<IComment> getAttachmentComments(String galleryId, String attachmentId, String forkFrom, long since, long until, int offset, int limit);

    IComment addComment(String galleryId, String attachmentId, String comment);

    void deleteComment(String galleryId, String attachmentId, String commentId);

    IAttachment updateAttachment(String galleryId, String attachmentId, String caption, String thumbnail, String displayName);

    /**
     * Returns the concrete Tag class, not the ITag that IAttachment.getTags lists. shape and
     * geometry are plain ints.
     */
    Tag addPhotoTag(String galleryId, String attachmentId, String displayName, String imageType, int shape, int geometry);

    /**
     * Takes the same arguments as addPhotoTag plus the tagId of the tag to change.
     */
    Tag updatePhotoTag(String galleryId, String attachmentId, String tagId,
                               String displayName, String imageType,
                               int shape, int geometry);

    void deletePhotoTag(String galleryId, String attachmentId, String photoTagId);
}
