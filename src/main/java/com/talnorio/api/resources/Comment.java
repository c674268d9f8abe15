/*
 * Builds Comment objects, each holding a body text and a sender, from JSON sent by the server. The
 * static factories parse the text, create one Comment per JSON object and fill it through
 * copyValuesFromJSONObject, which lets the base class read its shared fields before reading body
 * and sender. Any parse or read failure comes out as a DeserializationException instead of a
 * returned object.
 */
package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IComment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resource object Comment
 */
public class Comment extends ResourseObject implements Serializable, IComment {

  private static final long serialVersionUID = 2935908746927464735L;

  private IBriefPerson iSender;
  private String iBody;

  /**
   * @return the Sender
   */
  @Override
  public IBriefPerson getSender() {
    return this.iSender;
  }

  /**
   * @param aSender the Sender to set
   */
  @Override
  public void setSender(IBriefPerson aSender) {
    this.iSender = aSender;
  }

  /**
   * @return the Body
   */
  @Override
  public String getBody() {
    return this.iBody;
  }

  /**
   * @param aBody the Body to set
   */
  @Override
  public void setBody(String aBody) {
    this.iBody = aBody;
  }

  @Override
  protected void copyValuesFromJSONObject(JSONObject jsonObject) {
    try {
      super.copyValuesFromJSONObject(jsonObject);
      // getString throws when "body" is missing or JSON null, so a comment without a body fails to
      // load as a whole.
      setBody(jsonObject.getString("body"));
      
      // optJSONObject gives null when "sender" is absent or is not an object, instead of throwing.
      JSONObject sender = jsonObject.optJSONObject("sender");
      setSender(BriefPerson.fromJSON(sender));
    } catch (Exception ex) {
      throw new DeserializationException("Unable to copy json values to Comment", ex);
    }
  }
  
  /**
   * Create and populate new Comment object from  json
   * 
   * @param json
   * @return
   */
  public static final IComment fromJSON(String json) {
    try {
      // The text must be a JSON array; only its first element is read and any others are ignored,
      // and an empty array makes getJSONObject(0) throw.
      JSONArray jray = new JSONArray(json);
      JSONObject jresp = jray.getJSONObject(0); 
      return Comment.fromJSON(jresp);
    } catch (Exception ex) {
      throw new DeserializationException("Unable to deserialize Comment from JSON", ex);
    }
  }

  /**
   * Create and populate new Comment from a JSONObject
   * 
   * @param jsonObject
   * @return
   */
  public static final IComment fromJSON(JSONObject jsonObject) {
    // A null object yields null rather than an exception.
    if (jsonObject == null) {
      return null;
    } else {
      try {
        Comment comment = new Comment();
        comment.copyValuesFromJSONObject(jsonObject);
        return comment;
      } catch (Exception ex) {
        throw new DeserializationException("Unable to deserialize Comment from JSON", ex);
      }
    }
  }
  
  /**
   * Create and populate list of new Comments from json
   * 
   * @param json
   * @return
   */
  public static final List<IComment> listFromJSON(String json) {
    try {
      List<IComment> comments = new ArrayList<IComment>();
      JSONArray jray = new JSONArray(json);
      
      // Every element must be a JSON object, otherwise getJSONObject throws and the whole list
      // fails; an empty array gives an empty list.
      for (int n = 0; n < jray.length(); n++) {
        JSONObject jpost = jray.getJSONObject(n);
        comments.add(Comment.fromJSON(jpost));
      }
      
      return comments;
    } catch (Exception ex) {
      throw new DeserializationException("Unable to deserialize list of Comments from JSON.", ex);
    }
  }

}
