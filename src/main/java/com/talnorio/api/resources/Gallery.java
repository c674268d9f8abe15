/*
 * Loads Gallery objects (a topic, total and new attachment counts, and the latest attachment) from
 * JSON. The string factories parse the text and hand each JSON object to fromJSON(JSONObject),
 * which creates a Gallery and fills it through copyValuesFromJSONObject after the base class has
 * read its own fields. Failures are reported as null rather than thrown: unparsable text, a null
 * object, or any error while copying values.
 */
package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IGallery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery extends ResourseObject implements Serializable, IGallery {

  private static final String TAG = "Brightkite.Gallery";
  static final long serialVersionUID = 6313661285872221481L;
  
  private String iTopic;
  private long iAttachmentCount;
  private long iNewAttachmentCount;
  private IAttachment iLastAttachment;
  
  public static IGallery fromJSON(String aJSONString) {
    IGallery gallery = null;
    try {
      gallery = fromJSON(new JSONObject(aJSONString));
    } catch(JSONException ex) {
      
    }
    
    return gallery;
  }
  
  public static IGallery fromJSON(JSONObject aJsonObject) {
    Gallery gallery;
    if (aJsonObject == null) {
      gallery = null;
    } else {
      try {
        gallery = new Gallery();
        gallery.copyValuesFromJSONObject(aJsonObject);
      } catch (DeserializationException ex) {
        gallery = null;
      }
    }

    return gallery;
  }
  
  public static List<IGallery> listFromJSON(String aJSON) {
    List<IGallery> galleries = null;
    
    try {
      JSONArray jsonArray = new JSONArray(aJSON);
      // An empty array gives null, not an empty list; items that are not JSON objects are passed
      // on as null and stored as null entries.
      if (jsonArray.length() > 0) {
        galleries = new ArrayList<IGallery>();
        
        for (int i = 0; i < jsonArray.length(); i++) {
          Object item = jsonArray.get(i);
          IGallery gallery = Gallery.fromJSON(item instanceof JSONObject ? (JSONObject) item : null);
          galleries.add(gallery);
        }
      }      
    } catch(JSONException ex) {
    }
    
    return galleries;
  }

  @Override
  protected void copyValuesFromJSONObject(JSONObject aJsonObject) {
    try {
      super.copyValuesFromJSONObject(aJsonObject);
      this.iTopic = this.stringOrNull(aJsonObject.opt("topic"));
      // The counts go through Long.parseLong, so the text stringOrNull returns must be a plain
      // decimal integer such as "12"; anything else throws NumberFormatException and the gallery
      // fails to load.
      this.iAttachmentCount = Long.parseLong(this.stringOrNull(aJsonObject.opt("attachment_count")));
      this.iNewAttachmentCount = Long.parseLong(this.stringOrNull(aJsonObject.opt("new_attachment_count")));

      // getJSONObject makes last_attachment required: if it is missing or not an object the whole
      // gallery fails to load, even when topic and counts were already read.
      JSONObject obj = aJsonObject.getJSONObject("last_attachment");
      this.iLastAttachment = Attachment.fromJSON(obj);
    } catch (Exception ex) {
      throw new DeserializationException("Unable to copy JSON values to Gallery", ex);
    }
  }

  @Override
  public String getTopic() {
    return this.iTopic;
  }

  @Override
  public void setTopic(String aTopic) {
    this.iTopic = aTopic;
  }

  @Override
  public long getAttachmentCount() {
    return this.iAttachmentCount;
  }

  @Override
  public void setAttachmentCount(long aAttachmentCount) {
    this.iAttachmentCount = aAttachmentCount;
  }

  @Override
  public long getNewAttachmentCount() {
    return this.iNewAttachmentCount;
  }

  @Override
  public void setiNewAttachmentCount(long aNewAttachmentCount) {
    this.iNewAttachmentCount = aNewAttachmentCount;
  }

  @Override
  public IAttachment getLastAttachment() {
    return this.iLastAttachment;
  }

  @Override
  public void setLastAttachment(IAttachment aLastAttachment) {
    this.iLastAttachment = aLastAttachment;
  }
}
