/*
 * Holds string key/value pairs tied to one msisdn value, plus a modification time. Values are read
 * back as strings with optional defaults, or parsed as integers.
 */
package com.obnezo.sdk.data;

import java.util.HashMap;

public final class ExternalData {
    
    // fields //////////////////////////////////////////////////////////////////////////////////////
    public String msisdn;
    public HashMap<String,String> data = new HashMap<String,String>();
    public long modifiedOn;
    
    // constructor /////////////////////////////////////////////////////////////////////////////////
    public ExternalData(String msisdn, long modifiedOn) {
        this.msisdn = msisdn;
        this.modifiedOn = modifiedOn;
    }

    // overrides ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return "ExternalData[" + msisdn + ", " + data.toString() + "]";
    }

    // helpers /////////////////////////////////////////////////////////////////////////////////////
    public void put(String key, String value) {
        data.put(key, value);
    }
    
    /**
     * Missing keys and values that Integer.parseInt rejects both give defValue. So "42" gives 42,
     * while "4x", " 42" with a leading space, or a number outside the int range gives the default.
     */
    public int getInt(String key, int defValue) {
        int result = defValue;
        String value = data.get(key);
        if (value != null) {
            try {
                result = Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                // simply return default value
            }
        }
        return result;
    }
    
    public String getString(String key) {
        return data.get(key);
    }
    
    /**
     * A key mapped to null counts as missing here: HashMap allows null values, and get cannot tell
     * them apart from absent keys.
     */
    public String getString(String key, String defValue) {
        String result = data.get(key);
        if (result != null) {
            return result;
        }
        return defValue;
    }
    
}
