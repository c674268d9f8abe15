/*
 * Reads external account records (service, user id, name, email, profile URL) from JSON into
 * ExternalId objects. The factories report failure by returning null: a parse error, a null input
 * or a DeserializationException from copyValuesFromJSONObject all end in null. The list loaders
 * route every element through fromJSON(JSONObject) and keep a null entry for each item that could
 * not be read.
 */
package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IExternalId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalId extends ResourseObject implements Serializable, IExternalId {

  private static final String TAG = "Brightkite.ExternalId";
  static final long serialVersionUID = 2362162817111823625L;
  
  private String iService;
  private String iUserId;
  private String iName;
  private String iEmail;
  private String iProfileUrl;
  /**
   * These four fields are not touched by copyValuesFromJSONObject and stay null until their
   * setters are called.
   */
  private String mWebSite;
  private String mGender;
  private String mContactId;
  private String mAvatarUrl;
  
  public static IExternalId fromJSON(JSONObject aJsonObject) {
    ExternalId extId = null;
        
    if (aJsonObject == null) {
      extId = null;
    } else {
      // Only DeserializationException is turned into null here; any other runtime exception from
      // copying still propagates to the caller.
      try {
        extId = new ExternalId();
        extId.copyValuesFromJSONObject(aJsonObject);
      } catch (DeserializationException ex) {
        extId = null;
      }
    }

    return extId;
  }
  
  public static IExternalId fromJSON(String aJSONString) {
    IExternalId extId = null;
    try {
      // The string must hold a single JSON object; text that does not parse, including a JSON
      // array, makes the JSONObject constructor throw and the method returns null.
      extId = fromJSON(new JSONObject(aJSONString));
    } catch(JSONException ex) {
      
    }
    
    return extId;
  }
  
  /**
   * Returns null, not an empty list, for a null or empty array. Entries that fail to load are kept
   * as null, and so are elements that are not JSON objects.
   */
  public static List<IExternalId> listFromJSON(JSONArray aJsonArray) {
    List<IExternalId> extIds = null;
    
    try {
      if (aJsonArray != null && aJsonArray.length() > 0) {
        extIds = new ArrayList<IExternalId>();
        
        for (int i = 0; i < aJsonArray.length(); i++) {
          Object item = aJsonArray.get(i);
          IExternalId extId = ExternalId.fromJSON(item instanceof JSONObject ? (JSONObject) item : null);
          extIds.add(extId);
        }
      }      
    } catch(JSONException ex) {
    }
    
    return extIds;
  }
  
  public static List<IExternalId> listFromJSON(String aJSON) {
    JSONArray jsonArray = null;
    
    try {
      // Unparsable text leaves jsonArray null, which the array overload turns into a null result.
      jsonArray = new JSONArray(aJSON);
    } catch(JSONException ex) {

    }
    
    return ExternalId.listFromJSON(jsonArray);
  }

  @Override
  protected void copyValuesFromJSONObject(JSONObject aJsonObject) {
    super.copyValuesFromJSONObject(aJsonObject);
    // opt returns null for a missing key, so absent fields are passed to stringOrNull as null
    // rather than throwing.
    this.iService = this.stringOrNull(aJsonObject.opt("service"));
    this.iUserId = this.stringOrNull(aJsonObject.opt("userid"));
    this.iName = this.stringOrNull(aJsonObject.opt("name"));
    this.iEmail = this.stringOrNull(aJsonObject.opt("email"));
    this.iProfileUrl = this.stringOrNull(aJsonObject.opt("profile_url"));
  }
  
  @Override
  public String getService() {
    return this.iService;
  }

  @Override
  public void setService(String aService) {
    this.iService = aService;
  }

  @Override
  public String getUserId() {
    return this.iUserId;
  }

  @Override
  public void setUserId(String aUserId) {
    this.iUserId = aUserId;
  }

  @Override
  public String getName() {
    return this.iName;
  }

  @Override
  public void setName(String aName) {
    this.iName = aName;
  }

  @Override
  public String getEmail() {
    return this.iEmail;
  }

  @Override
  public void setEmail(String aEmail) {
    this.iEmail = aEmail;
  }

  @Override
  public String getProfileUrl() {
    return this.iProfileUrl;
  }

  @Override
  public void setProfileUrl(String aProfileUrl) {
    this.iProfileUrl = aProfileUrl;
  }

  @Override
  public String getContactId() {
    return mContactId;
  }

  @Override
  public void setContactId(String contactId) {
    mContactId = contactId;
  }

  @Override
  public String getWebSite() {
    return mWebSite;
  }

  @Override
  public void setWebSite(String webSite) {
    mWebSite = webSite;
  }

  @Override
  public String getGender() {
    return mGender;
  }

  @Override
  public void setGender(String gender) {
    mGender = gender;
  }

  @Override
  public String getAvatarUrl() {
    return mAvatarUrl;
  }

  @Override
  public void setAvatarUrl(String avatarUrl) {
    mAvatarUrl = avatarUrl;
  }
}
