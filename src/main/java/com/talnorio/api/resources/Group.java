/*
 * Loads Group objects (a name, a member count and a list of members) from JSON. Each fromJSON and
 * listFromJSON overload parses or unwraps its input and ends in fromJSON(JSONObject), which fills
 * a new Group through copyValuesFromJSONObject; unparsable text, null input and
 * DeserializationException all give null.
 */
package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IGroup;
import com.talnorio.api.resources.interfaces.IPerson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resource object Group
 */
public class Group extends ResourseObject implements Serializable, IGroup {

  private static final String TAG = "Brightkite.Group";
  static final long serialVersionUID = 59215054467605732L;

  private String iName;
  private int iMemberCount;
  private List<IPerson> iMembers;

  public static IGroup fromJSON(JSONObject aJsonObject) {
    Group group;
    if (aJsonObject == null) {
      group = null;
    } else {
      try {
        group = new Group();
        group.copyValuesFromJSONObject(aJsonObject);
      } catch (DeserializationException ex) {
        group = null;
      }
    }

    return group;
  }

  public static IGroup fromJSON(String aJSONString) {
    IGroup group = null;
    try {
      group = fromJSON(new JSONObject(aJSONString));
    } catch(JSONException ex) {
      
    }
    
    return group;
  }

  public static List<IGroup> listFromJSON(JSONArray aJsonArray) {
    List<IGroup> groups = null;
    
    try {
      // A null or empty array gives null, not an empty list, and non-object items become null
      // entries.
      if (aJsonArray != null && aJsonArray.length() > 0) {
        groups = new ArrayList<IGroup>();
        
        for (int i = 0; i < aJsonArray.length(); i++) {
          Object item = aJsonArray.get(i);
          IGroup group = Group.fromJSON(item instanceof JSONObject ? (JSONObject) item : null);
          groups.add(group);
        }
      }      
    } catch(JSONException ex) {
    }
    
    return groups;
  }

  public static List<IGroup> listFromJSON(String aJSON) {
    JSONArray jsonArray = null;
    
    try {
      jsonArray = new JSONArray(aJSON);
    } catch(JSONException ex) {

    }
    
    return Group.listFromJSON(jsonArray);
  }

  @Override
  protected void copyValuesFromJSONObject(JSONObject aJsonObject) {
    super.copyValuesFromJSONObject(aJsonObject);
    this.iName = this.stringOrNull(aJsonObject.opt("name"));
    // optInt gives 0 when member_count is absent, and the count is taken as sent, not checked
    // against the size of the members list.
    this.iMemberCount = aJsonObject.optInt("member_count");
    // optString hands Person.listFromJSON the members array as JSON text, or an empty string when
    // the key is missing.
    this.iMembers = Person.listFromJSON(aJsonObject.optString("members"));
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
  public int getMemberCount() {
    return this.iMemberCount;
  }
  
  @Override
  public void setMemberCount(int aMemberCount) {
    this.iMemberCount = aMemberCount;
  }
  
  @Override
  public List<IPerson> getMembers() {
    return this.iMembers;
  }
  
  @Override
  public void setMembers(List<IPerson> aMembers) {
    this.iMembers = aMembers;
  }
}
