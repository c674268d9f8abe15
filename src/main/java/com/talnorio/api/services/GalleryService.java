/*
 * Client for the gallery, attachment, comment and photo-tag endpoints under the configured API
 * base. Each method builds a path from the ids it is given, adds optional form parameters, makes
 * one IHTTPService call and parses the body with Gallery, Attachment, Comment or Tag. For optional
 * parameters, -1 means "omit" for numbers and null means "omit" for strings. updateAttachment is
 * the only method that reads a local file: it sends the file as a multipart part alongside the
 * form parameters and closes the stream itself. The only state kept is the HTTP service given to
 * the constructor.
 */
package com.talnorio.api.services;

import com.talnorio.api.FileInputStreamParameter;
import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Attachment;
import com.talnorio.api.resources.Comment;
import com.talnorio.api.resources.Gallery;
import com.talnorio.api.resources.Tag;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IComment;
import com.talnorio.api.resources.interfaces.IGallery;
import com.talnorio.api.resources.interfaces.IGalleryService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery service implementation.
 *
 */
public class GalleryService implements IGalleryService {

    /**
     * Base URL that each method's path is appended to.
     */
    private final String iGalleryURL = Config.API_BASE;
    
    private final String TAG = "Sample.GalleryService";

    private IHTTPService iHttpService;

    /**
     * Default constructor assigning the HTTP service instance.
     *
     * @param aHttpClient HTTP client used for communication with the Gallery web service
     */
    public GalleryService(IHTTPService aHttpClient) { 
        iHttpService = aHttpClient;
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#getGalleries(java.lang.String, int, int)
     */
    @Override
    public List<IGallery> getGalleries(String aFilter, int aLimit, int aOffset) {
        // The gallery list is read from "/messages", while a single gallery comes from
        // "/galleries/{id}". With filter null and limit and offset -1, no parameters are sent.
        String url = iGalleryURL + "/messages";
        List<Parameter> params = new ArrayList<Parameter>();
        if (aFilter != null)
            params.add(new Parameter("filter", aFilter));
        if (aLimit != -1)
            params.add(new Parameter("limit", aLimit));
        if (aOffset != -1)
            params.add(new Parameter("offset", aOffset));
        String response = iHttpService.get(url, params);
        return Gallery.listFromJSON(response);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#getGallery(java.lang.String)
     */
    @Override
    public IGallery getGallery(String aId) {
        // Takes no query parameters; aId is put straight into the path.
        String response = iHttpService.get(iGalleryURL + "/galleries/" + aId);
        return Gallery.fromJSON(response);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#getAttachments(java.lang.String, long, long, java.lang.String, int, int)
     */
    @Override
    public List<IAttachment> getAttachments(String aId, long aSince, long aBefore, String aDataset, int aLimit, int aOffset) {

        String url = iGalleryURL + "/galleries/" + aId + "/attachments";
        List<Parameter> params = new ArrayList<Parameter>();
        // since and before are longs where -1 means omit, so a timestamp of -1 cannot be sent,
        // while 0 is sent as since=0.
        if (aSince != -1)
            params.add(new Parameter("since", aSince));
        if (aBefore != -1)
            params.add(new Parameter("before", aBefore));
        if (aDataset != null)
            params.add(new Parameter("dataset", aDataset));
        if (aLimit != -1)
            params.add(new Parameter("limit", aLimit));
        if (aOffset != -1)
            params.add(new Parameter("offset", aOffset));
        String response = iHttpService.get(url, params);
        return Attachment.listFromJSON(response);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#getAttachment(java.lang.String, java.lang.String)
     */
    @Override
    public IAttachment getAttachment(String aId, String aAttachmentId) {
        String response = iHttpService.get(iGalleryURL + "/galleries/" + aId + "/attachments/" + aAttachmentId);
        return Attachment.fromJSON(response);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#updateAttachment(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public IAttachment updateAttachment(String aGalleryId, String aAttachmentId, 
            String aAttachmentFileName, String aType, String aCaption) {

        String url = iGalleryURL + "/galleries/" + aGalleryId + "/attachments/" + aAttachmentId;
        List<Parameter> params = new ArrayList<Parameter>();

        InputStream fileIS = null;
        List<FileInputStreamParameter> files = null;
        // Giving a file name switches to the multipart PUT; with null, only type and caption are
        // sent.
        if (aAttachmentFileName != null) {
        	files = new ArrayList<FileInputStreamParameter>();
            try {
                File file = new File(aAttachmentFileName);
                // The size is read from File before the stream is opened and passed as the part
                // length. A missing file makes the FileInputStream constructor throw on the next
                // line.
                long fileSize = file.length();
                fileIS = new FileInputStream(aAttachmentFileName);
                FileInputStreamParameter fileISP = 
                        new FileInputStreamParameter("attachment", fileIS, "attachment", "image/png", fileSize);
                files.add(fileISP);

            } catch (FileNotFoundException e) {
                // Turned into an unchecked IllegalArgumentException that keeps the cause, so no
                // request is sent for a missing file.
                throw new IllegalArgumentException("File not found: " + aAttachmentFileName, e);
            }
        }

        if (aType != null)
            params.add(new Parameter("type", aType));
        if (aCaption != null)
            params.add(new Parameter("caption", aCaption));
        String response;
        try {
            // The overload with files is chosen only when a file was opened above; otherwise this
            // is a plain form PUT.
            response = files != null ? iHttpService.put(url, params, files) : iHttpService.put(url, params);
        } finally {
            // Closing in finally releases the file whether put returns or throws. An IOException
            // from close is ignored, so it cannot replace the put's result or exception.
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (IOException e) {
                }
            }
        }
        // Parsing runs after the stream is closed and is skipped when put threw.
        return Attachment.fromJSON(response);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#deleteAttachment(java.lang.String, java.lang.String)
     */
    @Override
    public void deleteAttachment(String aGalleryId, String aAttachmentId) {
        String url = iGalleryURL + "/galleries/" + aGalleryId + "/attachments/" + aAttachmentId;
        iHttpService.delete(url);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#deleteAllAttachmentsInGallery(java.lang.String)
     */
    @Override
    public void deleteAllAttachmentsInGallery(String aGalleryId) {
        // Using "all" as the attachment segment removes every attachment in the gallery with one
        // DELETE; the response is not read.
        final String url = iGalleryURL + "/galleries/" + aGalleryId + "/attachments/all";
        iHttpService.delete(url);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#getAttachmentComments(java.lang.String, java.lang.String, java.lang.String, long, long, int, int)
     */
    @Override
    public List<IComment> getAttachmentComments(String aGalleryId, String aAttachmentId, String aId, long aSince, long aBefore, int aLimit, int aOffset) {

        // The comments path nests under both the gallery and the attachment.
        final String url = iGalleryURL + "/galleries/" + aGalleryId + "/attachments/" + aAttachmentId + "/comments";
        List<Parameter> params = new ArrayList<Parameter>();
        // Uses the same -1 omission as getAttachments, but this method sends no dataset parameter.
        if (aSince != -1)
            params.add(new Parameter("since", aSince));
        if (aBefore != -1)
            params.add(new Parameter("before", aBefore));
        if (aLimit != -1)
            params.add(new Parameter("limit", aLimit));
        if (aOffset != -1)
            params.add(new Parameter("offset", aOffset));
        String response = iHttpService.get(url, params);
        return Comment.listFromJSON(response);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#addComment(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public IComment addComment(String aGalleryId, String aAttachmentId, String aBody) {

        final String url = iGalleryURL + "/galleries/" + aGalleryId + "/attachments/" + aAttachmentId + "/comments";

        List<Parameter> params = new ArrayList<Parameter>();
        // A null body leaves the body parameter out, and the POST is still made.
        if (aBody != null)
            params.add(new Parameter("body", aBody));
        String response = iHttpService.post(url, params);
        return Comment.fromJSON(response);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#deleteComment(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void deleteComment(String aGalleryId, String aAttachmentId, String aCommentId) {

        final String url = iGalleryURL + "/galleries/" + aGalleryId + "/attachments/" + aAttachmentId + "/comments/" + aCommentId;
        iHttpService.delete(url);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#addPhotoTag(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, int)
     */
    @Override
    public Tag addPhotoTag(String aGalleryId, String aAttachmentId, String aBody, String aType, int aX, int aY) {

        final String url = iGalleryURL + "/galleries/" + aGalleryId + "/attachments/" + aAttachmentId + "/tags";

        List<Parameter> params = new ArrayList<Parameter>();
        if (aBody != null)
            params.add(new Parameter("body", aBody));
        if (aType != null)
            params.add(new Parameter("type", aType));
        // -1 omits a coordinate, but 0 is a real position and is sent as x=0 or y=0.
        if (aX != -1)
            params.add(new Parameter("x", aX));
        if (aY != -1)
            params.add(new Parameter("y", aY));
        String response = iHttpService.post(url, params);
        return Tag.fromJSON(response);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#updatePhotoTag(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, int)
     */
    @Override
    public Tag updatePhotoTag(String aGalleryId, String aAttachmentId, String aTagId, String aBody, String aType, int aX, int aY) {

        final String url = iGalleryURL + "/galleries/" + aGalleryId + "/attachments/" + aAttachmentId + "/tags/" + aTagId;

        List<Parameter> params = new ArrayList<Parameter>();
        if (aBody != null)
            params.add(new Parameter("body", aBody));
        if (aType != null)
            params.add(new Parameter("type", aType));
        if (aX != -1)
            params.add(new Parameter("x", aX));
        if (aY != -1)
            params.add(new Parameter("y", aY));
        // Only the given fields are sent with PUT on the tag path; omitted fields are not sent.
        String response = iHttpService.put(url, params);
        return Tag.fromJSON(response);
    }

    /* (non-Javadoc)
     * @see com.talnorio.api.resources.interfaces.IGalleryService#deletePhotoTag(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void deletePhotoTag(String aGalleryId, String aAttachmentId, String aTagId) {

        final String url = iGalleryURL + "/galleries/" + aGalleryId + "/attachments/" + aAttachmentId + "/tags/" + aTagId;
        // Deletes one tag by id; the response is discarded.
        iHttpService.delete(url);
    }
}
