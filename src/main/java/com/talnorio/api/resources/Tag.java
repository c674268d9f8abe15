package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.ITag;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Resource object Tag (a tag on a photo attachment)
 */
public class Tag extends ResourseObject implements Serializable, ITag {

  private static final long serialVersionUID = -3618052201357840721L;

  private String iBody;
  private String iType;
  private int iX = -1;
  private int iY = -1;

  @Override
  public String getBody() {
    return iBody;
  }

  @Override
  public String getType() {
    return iType;
  }

  @Override
  public int getX() {
    return iX;
  }

  @Override
  public int getY() {
    return iY;
  }

  @Override
  protected void copyValuesFromJSONObject(JSONObject jsonObject) {
    try {
      super.copyValuesFromJSONObject(jsonObject);
      iBody = stringOrNull(jsonObject.opt("body"));
      iType = stringOrNull(jsonObject.opt("type"));
      iX = jsonObject.optInt("x", -1);
      iY = jsonObject.optInt("y", -1);
    } catch (Exception ex) {
      throw new DeserializationException("Unable to copy json values to Tag", ex);
    }
  }

  /**
   * Create and populate new Tag object from json (one object)
   */
  public static final Tag fromJSON(String json) {
    try {
      return Tag.fromJSON(new JSONObject(json));
    } catch (DeserializationException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new DeserializationException("Unable to deserialize Tag from JSON", ex);
    }
  }

  public static final Tag fromJSON(JSONObject jsonObject) {
    if (jsonObject == null) {
      return null;
    }
    Tag tag = new Tag();
    tag.copyValuesFromJSONObject(jsonObject);
    return tag;
  }
}
