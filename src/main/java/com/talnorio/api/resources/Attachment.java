/*
 * Builds attachment objects from JSON and holds their fields. fromJSON creates an empty instance
 * and fills it through copyValuesFromJSONObject, which lets the superclass copy its values first
 * and then reads this type's keys and the nested tags and comments arrays. Any error while copying
 * is rethrown as DeserializationException, which fromJSON turns into a null result; the string and
 * array overloads likewise return null on unparseable input.
 */
package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IComment;
import com.talnorio.api.resources.interfaces.ITag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attachment extends ResourseObject implements Serializable, IAttachment {
    private static final String TAG = "TalnoRio.Attachment";

    static final long serialVersionUID = -6688541695611386113L;

    private String iMessageId;
    private String iCaption;
    private String iType;
    private String iUrl;
    private String iThumbnailUrl;
    private long iSize;
    private long iCommentCount;
    /**
     * Null when the JSON has no tags key or has an empty array; otherwise it holds one entry per
     * array element.
     */
    private List<ITag> iTags;
    private List<IComment> iComments;

    /**
     * Returns null for null input or when copying fails; DeserializationException is thrown
     * without a throws clause, so it is unchecked, and only that type is caught here.
     */
    public static IAttachment fromJSON(JSONObject aJsonObject) {
        Attachment attachment;
        if (aJsonObject == null) {
            attachment = null;
        } else {
            try {
                attachment = new Attachment();
                attachment.copyValuesFromJSONObject(aJsonObject);
            } catch (DeserializationException e) {
                attachment = null;
            }
        }
        return attachment;
    }

    /**
     * Malformed JSON is swallowed and gives null, the same result as a failed copy.
     */
    public static IAttachment fromJSON(String aJSONString) {
        IAttachment attachment = null;
        try {
            JSONObject jObj = new JSONObject(aJSONString);
            attachment = fromJSON(jObj);
        } catch (JSONException e) {
        }

        return attachment;
    }

    /**
     * Returns null, not an empty list, for a null or empty array. An element that fails to convert
     * is stored as a null entry.
     */
    public static List<IAttachment> listFromJSON(JSONArray aJsonArray) {
        List<IAttachment> attachList = null;

        if (aJsonArray != null && aJsonArray.length() > 0) {
            attachList = new ArrayList<IAttachment>();
            for (int i = 0; i < aJsonArray.length(); i++) {
                // optJSONObject gives null for an element that is not an object, so that slot also
                // holds null.
                IAttachment attachment = Attachment.fromJSON(aJsonArray.optJSONObject(i));
                attachList.add(attachment);
            }
        }

        return attachList;
    }

    /**
     * An unparseable string leaves jObj null, so the result is null, the same as for an empty
     * array.
     */
    public static List<IAttachment> listFromJSON(String aJSON) {
        JSONArray jObj = null;
        try {
            jObj = new JSONArray(aJSON);
        } catch (JSONException e) {
        }

        return listFromJSON(jObj);
    }

    @Override
    protected void copyValuesFromJSONObject(JSONObject aJsonObject) {
        try {
            // The superclass copies its values first; a failure there is wrapped by the catch
            // below like any other.
            super.copyValuesFromJSONObject(aJsonObject);
            this.iMessageId = stringOrNull(aJsonObject.opt("message_id"));
            this.iCaption = stringOrNull(aJsonObject.opt("caption"));
            this.iType = stringOrNull(aJsonObject.opt("type"));
            this.iUrl = stringOrNull(aJsonObject.opt("url"));
            this.iThumbnailUrl = stringOrNull(aJsonObject.opt("thumbnail_url"));
            // optLong yields 0 when the key is absent or is not a number.
            this.iSize = aJsonObject.optLong("size");
            this.iCommentCount = aJsonObject.optLong("comment_count");

            // A JSON null is stored as JSONObject.NULL, not Java null, so it passes this check;
            // getJSONArray then throws, which fails the whole attachment.
            if (aJsonObject.opt("tags") != null) {
                JSONArray jArr = aJsonObject.getJSONArray("tags");
                // An empty array leaves the list null rather than empty.
                if (jArr.length() > 0) {
                    iTags = new ArrayList<ITag>();
                    for (int i = 0; i < jArr.length(); i++) {
                        // A non-object element fails this cast, and the ClassCastException is
                        // caught below.
                        JSONObject jObj = (JSONObject) jArr.get(i);
                        Tag tag = Tag.fromJSON(jObj);
                        iTags.add(tag);
                    }
                }
            }
            if (aJsonObject.opt("comments") != null) {
                JSONArray jArr = aJsonObject.getJSONArray("comments");
                if (jArr.length() > 0) {
                    iComments = new ArrayList<IComment>();
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jObj = (JSONObject) jArr.get(i);
                        IComment comment = Comment.fromJSON(jObj);
                        iComments.add(comment);
                    }
                }
            }

        } catch (Exception ex) {
            // Every exception is caught here, so fields already set stay on the instance, though
            // fromJSON then discards it.
            throw new DeserializationException("Unable to copy JSON values to Attachment", ex);
        }
    }

    public String getMessageId() {
        return iMessageId;
    }

    public void setMessageId(String aMessageId) {
        this.iMessageId = aMessageId;
    }

    public String getCaption() {
        return iCaption;
    }

    public void setCaption(String aCaption) {
        this.iCaption = aCaption;
    }

    public String getType() {
        return iType;
    }

    public void setType(String aType) {
        this.iType = aType;
    }

    public String getUrl() {
        return iUrl;
    }

    public void setUrl(String aUrl) {
        this.iUrl = aUrl;
    }

    public String getThumbnailUrl() {
        return iThumbnailUrl;
    }

    public void setThumbnailUrl(String aThumbnailUrl) {
        this.iThumbnailUrl = aThumbnailUrl;
    }

    public long getSize() {
        return iSize;
    }

    public void setSize(long aSize) {
        this.iSize = aSize;
    }

    public long getCommentCount() {
        return iCommentCount;
    }

    public void setCommentCount(long aCommentCount) {
        this.iCommentCount = aCommentCount;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this object.
     */
    public List<ITag> getTags() {
        return iTags;
    }

    public void setTags(List<ITag> aTags) {
        this.iTags = aTags;
    }

    public List<IComment> getComments() {
        return iComments;
    }

    public void setComments(List<IComment> aComments) {
        this.iComments = aComments;
    }

}
