/*
 * Builds brief conversation objects from JSON, keeping owner id, topic and icon color beside
 * whatever the superclass copies. fromJSON fills a new instance and returns null on null input or
 * on a DeserializationException; the string and array overloads return null on unparseable input.
 */
package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IBriefConversation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BriefConversation extends ResourseObject implements Serializable, IBriefConversation {
    private static final String TAG = "Brightkite.BriefConversation";

    static final long serialVersionUID = 4097244217588617181L;

    private String iOwnerId;
    private String iTopic;
    private String iIconColor;

    public static IBriefConversation fromJSON(JSONObject aJsonObject) {
        BriefConversation brCon;
        if (aJsonObject == null) {
            brCon = null;
        } else {
            try {
                brCon = new BriefConversation();
                brCon.copyValuesFromJSONObject(aJsonObject);
            } catch (DeserializationException e) {
                brCon = null;
            }
        }
        return brCon;
    }

    public static IBriefConversation fromJSON(String aJSONString) {
        IBriefConversation brCon = null;
        try {
            JSONObject jObj = new JSONObject(aJSONString);
            brCon = fromJSON(jObj);
        } catch (JSONException e) {
        }

        return brCon;
    }

    /**
     * Returns null for a null or empty array; elements that are not JSON objects become null
     * entries.
     */
    public static List<IBriefConversation> listFromJSON(JSONArray aJsonArray) {
        List<IBriefConversation> brConList = null;

        try {
            if (aJsonArray != null && aJsonArray.length() > 0) {
                brConList = new ArrayList<IBriefConversation>();
                for (int i = 0; i < aJsonArray.length(); i++) {
                    Object item = aJsonArray.get(i);
                    // The instanceof check sends non-object elements to fromJSON as null instead
                    // of failing on a cast.
                    IBriefConversation brCon = BriefConversation.fromJSON(item instanceof JSONObject ? (JSONObject) item : null);
                    brConList.add(brCon);
                }
            }
        } catch (JSONException e) {
        }

        return brConList;
    }

    /**
     * A malformed string leaves jObj null, so this returns null, just as for an empty array.
     */
    public static List<IBriefConversation> listFromJSON(String aJSON) {
        JSONArray jObj = null;
        try {
            jObj = new JSONArray(aJSON);
        } catch (JSONException e) {
        }

        return listFromJSON(jObj);
    }

    @Override
    protected void copyValuesFromJSONObject(JSONObject aJsonObject) {
        // Unlike Attachment, nothing here wraps errors; optString yields an empty string, not
        // null, when a key is absent.
        super.copyValuesFromJSONObject(aJsonObject);
        this.iOwnerId = aJsonObject.optString("owner_id");
        this.iTopic = aJsonObject.optString("topic");
        this.iIconColor = aJsonObject.optString("icon_color");
    }

    public String getOwnerId() {
        return iOwnerId;
    }

    public void setOwnerId(String aOwnerId) {
        this.iOwnerId = aOwnerId;
    }

    /**
     * Holds the topic as read, or an empty string if the JSON lacked it.
     */
    public String getTopic() {
        return iTopic;
    }

    public void setTopic(String aTopic) {
        this.iTopic = aTopic;
    }

    public String getIconColor() {
        return iIconColor;
    }

    public void setIconColor(String aIconColor) {
        this.iIconColor = aIconColor;
    }

}
