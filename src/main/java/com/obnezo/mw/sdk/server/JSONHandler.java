package com.obnezo.mw.sdk.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for classes that read org.json objects. Its helpers treat an absent key and an explicit
 * JSON null the same way.
 */
public abstract class JSONHandler {

    /**
     * Convenience method for parsing string values
     * 
     * @param key The name of the property of interest
     * @param o The JSONObject to get <code>key</code>'s value from
     * 
     * @return The <code>String</code> bound to <code>key</code>
     * @throws JSONException If no mapping of type <code>String</code> exists
     * for <code>key</code>.
     */
    public String getStringNotNull(String key, JSONObject o) throws JSONException {
        // isNull is true both for a missing key and for JSONObject.NULL, so this one check covers
        // both cases.
        if (o.isNull(key)) {
            throw new JSONException("Value bound to key " + key
                    + " cannot be null or key itself is missing");
        }

        return o.getString(key);
    }

    /**
     * Convenience method for parsing string values
     * 
     * @param key The name of the property of interest
     * @param o The JSONObject to get <code>key</code>'s value from
     * @return The value bound to <code>key</code>, or null if it is missing or null
     */
    public String getString(String key, JSONObject o) {
        if (o.isNull(key)) {
            return null;
        }
        
        // optString coerces non-string values, so a number 5 comes back as "5".
        return o.optString(key);
    }
    
    /**
     * Convenience method for parsing boolean values
     * 
     * @param key The name of the property of interest
     * @param o The JSONObject to get <code>key</code>'s value from
     * @return The value bound to <code>key</code>, or false if it is missing or null
     */
    public boolean getBoolean(String key, JSONObject o) {
        if (o.isNull(key)) {
            return false;
        }
        
        // Non-boolean values yield false, except the strings "true" and "false", which optBoolean
        // coerces.
        return o.optBoolean(key);
    }
}
