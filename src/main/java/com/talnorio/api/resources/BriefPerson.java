/*
 * Brief person record, built either directly from its field values or from JSON. fromJSON fills a
 * no-argument instance through copyValuesFromJSONObject, which lets the superclass copy first and
 * then reads display name, avatar URL, mood icon type, username and the free-messaging flag; null
 * input or a DeserializationException yields null. The list overloads return null for a null,
 * empty or unparseable array and keep null entries for non-object elements.
 */
package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IBriefPerson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BriefPerson extends ResourseObject implements Serializable, IBriefPerson {
    private static final String TAG = "Brightkite.BriefPerson";

    static final long serialVersionUID = 1914001353672248948L;

    /**
     * Protected, so code in subclasses or in the same package can read these directly.
     */
    protected String iDisplayName;
    protected String iAvatarUrl;
    protected String iMoodIconType;
    protected String iUserName;
    protected boolean mFreeMessaging;

    public BriefPerson(String aId, String aDisplayName, String aAvatarUrl, String aMoodIconType, String aUserName,
                       boolean isFreeMessaging) {
        // The id goes through the inherited setter; the other fields are assigned directly.
        setId(aId);
        iDisplayName = aDisplayName;
        iAvatarUrl = aAvatarUrl;
        iMoodIconType = aMoodIconType;
        iUserName = aUserName;
        mFreeMessaging = isFreeMessaging;
    }

    /**
     * Leaves every field null or false until copyValuesFromJSONObject fills them.
     */
    public BriefPerson() {}

    /**
     * Returns the same field as getUserName.
     */
    @Override
    public String getUerName() {
        return iUserName;
    }

    public static IBriefPerson fromJSON(JSONObject aJsonObject) {
        BriefPerson briefPerson;
        if (aJsonObject == null) {
            briefPerson = null;
        } else {
            try {
                briefPerson = new BriefPerson();
                briefPerson.copyValuesFromJSONObject(aJsonObject);
            } catch (DeserializationException e) {
                briefPerson = null;
            }
        }
        return briefPerson;
    }

    public static IBriefPerson fromJSON(String aJSONString) {
        IBriefPerson briefPerson = null;
        try {
            JSONObject jObj = new JSONObject(aJSONString);
            briefPerson = fromJSON(jObj);
        } catch (JSONException e) {
        }

        return briefPerson;
    }

    public static List<IBriefPerson> listFromJSON(JSONArray aJsonArray) {
        List<IBriefPerson> briefPersonsList = null;

        try {
            if (aJsonArray != null && aJsonArray.length() > 0) {
                briefPersonsList = new ArrayList<IBriefPerson>();
                for (int i = 0; i < aJsonArray.length(); i++) {
                    Object element = aJsonArray.get(i);
                    // Each element is checked with instanceof, so a non-object becomes a null
                    // entry rather than a cast failure.
                    IBriefPerson briefPerson = BriefPerson.fromJSON(element instanceof JSONObject ? (JSONObject) element : null);
                    briefPersonsList.add(briefPerson);
                }
            }
        } catch (JSONException e) {
        }

        return briefPersonsList;
    }

    /**
     * Malformed text gives a null array and therefore a null list.
     */
    public static List<IBriefPerson> listFromJSON(String aJSON) {
        JSONArray jObj = null;
        try {
            jObj = new JSONArray(aJSON);
        } catch (JSONException e) {
        }

        return listFromJSON(jObj);
    }

    @Override
    protected void copyValuesFromJSONObject(JSONObject aJsonObject) {
        // Superclass values are copied before this type's keys are read.
        super.copyValuesFromJSONObject(aJsonObject);
        this.iDisplayName = stringOrNull(aJsonObject.opt("display_name"));
        this.iAvatarUrl = stringOrNull(aJsonObject.opt("avatar_url"));
        this.iMoodIconType = stringOrNull(aJsonObject.opt("mood_icon_type"));
        this.iUserName = stringOrNull(aJsonObject.opt("username"));
        // optBoolean gives false when the key is absent, so a person without the flag counts as
        // not having free messaging.
        this.mFreeMessaging = aJsonObject.optBoolean("free_messaging");
    }

    public String getDisplayName() {
        return iDisplayName;
    }

    public void setDisplayName(String aDisplayName) {
        this.iDisplayName = aDisplayName;
    }

    public String getAvatarUrl() {
        return iAvatarUrl;
    }

    public void setAvatarUrl(String aAvatarUrl) {
        this.iAvatarUrl = aAvatarUrl;
    }

    public String getMoodIconType() {
        return iMoodIconType;
    }

    /**
     * Writes the field that getMoodIconType returns.
     */
    @Override
    public void setiMoodIconType(String aMoodIconType) {
        this.iMoodIconType = aMoodIconType;
    }

    @Override
    public String getUserName() {
        return iUserName;
    }

    /**
     * Changes the value that both getUserName and getUerName return.
     */
    @Override
    public void setUserName(String aUserName) {
        iUserName = aUserName;
    }

    @Override
    public boolean isFreeMessaging() {
        return mFreeMessaging;
    }

    @Override
    public void setFreeMessaging(boolean isFreeMessaging) {
        this.mFreeMessaging = isFreeMessaging;
    }

}
