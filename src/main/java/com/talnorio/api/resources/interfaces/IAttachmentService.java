package com.talnorio.api.resources.interfaces;

import java.util.List;

/**
 * Each result is an IGallery, not an IAttachment.
 */
public interface IAttachmentService {
    /**
     *
     * @param since
     * @param offset the index of the first item to return
     * @param limit the maximum number of items to return
     * @return
     */
    List<IGallery> getAttachments(long since, int offset, int limit);
}
