/*
 * Wraps org.json lookups so that a missing key and a JSON null value are handled the same way, and
 * converts JSONArray to and from string lists and JSONObject to and from string maps. The methods
 * keep no state and simply pass through any JSONException raised by the library.
 */
package com.obnezo.sdk.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles JSON specific functions.
 */
public class JSONHandler {
    public String getStringNotNull(String key, JSONObject obj) throws JSONException {
        return getStringNotNull(key, obj, false);
    }

    public String getString(String key, JSONObject obj) throws JSONException {
        return getString(key, obj, false);
    }

    public String getStringNotNull(String key, JSONObject obj, boolean trim) throws JSONException {
        // isNull is true both for a missing key and for a JSON null, so both raise a JSONException
        // naming the key.
        if (obj.isNull(key)) {
            throw new JSONException("Value bound to key " + key + " cannot be null or key itself is missing");
        }
        String val = obj.getString(key);
        if(trim) {
            val = val.trim();
        }
        return val;
    }

    public String getString(String key, JSONObject obj, boolean trim) throws JSONException {
        String val = null;
        // A missing key or JSON null yields null instead of an exception.
        if(obj.isNull(key)) {
            val = null;
        } else {
            // Non-string values are coerced to text, e.g. the number 5 gives "5".
            val = obj.getString(key);
            if(trim) {
                val = val.trim();
            }
        }

        return val;
    }

    public boolean getBoolean(String key, JSONObject obj) throws JSONException {
        // A missing key or JSON null gives false; a value that cannot be read as a boolean throws.
        return (obj.isNull(key)) ? false : obj.getBoolean(key);
    }

    public boolean containsKeyValue(JSONObject obj, String key) throws JSONException {
        // True only when the key is present and its value is not JSON null.
        return obj.has(key) && !obj.isNull(key);
    }

    public ArrayList<String> getStringArray(JSONArray buf) throws JSONException {
        ArrayList<String> sa = new ArrayList<String>();
        for(int i = 0, e = buf.length(); i < e; i++) {
            sa.add(buf.getString(i));
        }
        return sa;
    }

    public JSONArray createJSONArray(List<String> values) throws JSONException {
        JSONArray buf = new JSONArray();

        for(String v : values) {
            buf.put(v);
        }

        return buf;
    }

    public String mapToJson(HashMap<String, String> map) throws JSONException {
        // Each map entry becomes a JSON string member.
        JSONObject obj = new JSONObject(map);
        return obj.toString();
    }

    public HashMap<String, String> jsonToMap(String val, HashMap<String, String> map) throws JSONException {
        new JSONObject(val);
        // Malformed text throws JSONException before the map is touched.
        return jsonToMap(new JSONObject(val), map);
    }

    public HashMap<String, String> jsonToMap(JSONObject obj, HashMap<String, String> map) throws JSONException {
        Iterator<?> keys = obj.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Values are coerced to strings, a nested object becomes its JSON text, and keys
            // already in the map are overwritten; the given map is returned.
            String value = obj.getString(key);
            map.put(key, value);
        }

        return map;
    }
}
