package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IResourceObject;
import com.talnorio.api.utils.TalnoRioUtils;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for resources that hold an id and a creation time in epoch milliseconds, with equality over
 * both.
 */
public abstract class ResourseObject implements Serializable, IResourceObject {
                
    private static final long serialVersionUID = -7002140528163488630L;
    /**
     * Id of Object
     */
    protected String iId;
    /**
     * Time at which the object is created
     */    
    private long iCreatedOn;
    
    
    public ResourseObject() {
    }
        
    @Override
	public String getId() {
        return iId;
    }
    
    @Override
	public void setId(String aId) {
        iId = aId;
    }
    
    @Override
	public DateTime getCreatedOn() {
        // Always builds a UTC DateTime. An unset time of 0 yields the epoch rather than null.
        return new DateTime(iCreatedOn,DateTimeZone.UTC);
    }    
    
    @Override
	public void setCreatedOn(DateTime createdAt) {  
    	// A null value leaves the stored time unchanged.
    	if (createdAt != null){
    		iCreatedOn = createdAt.getMillis();	
    	}        
    }
    
    @Override
	public void setCreatedOn(long aCreatedOn) {
        iCreatedOn = aCreatedOn;
    }
    
    @Override
	public void setCreatedOn(String aTimestamp) {    	 
    	DateTime createdAt = TalnoRioUtils.parseDateTimeFromString(aTimestamp);
    	// When parsing yields null, the stored time is kept.
    	if (createdAt != null) {
        	iCreatedOn = createdAt.getMillis();
    	}        	        
    }
    
    @Override
	public long getCreatedAtTimestamp() {
        return iCreatedOn;
    }    
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 0 counts as unset and hashes as 0; any other time hashes through its DateTime.
		result = prime * result + ((iCreatedOn == 0) ? 0 : getCreatedOn().hashCode());
		result = prime * result + ((iId == null) ? 0 : iId.hashCode());
		return result;
	}        
	
    /**
     * Equals for this Object
     * 
     * Compares the creation time and the id
     */

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourseObject other = (ResourseObject) obj;
		// Compares raw milliseconds, so the time zone plays no part.
		if (iCreatedOn != other.getCreatedAtTimestamp())
			return false;
		if (iId == null) {
			if (other.iId != null)
				return false;
		} else if (!iId.equals(other.iId))
			return false;
		return true;
	}

	/**
     * Utility function to convert jsons null to java null
     * 
     * @param jsonString
     * 
     * @return String
     *      Null if jsonString is null otherwise it returns object value as string 
     */
    protected static String stringOrNull(Object jsonString) {
        return TalnoRioUtils.stringOrNull(jsonString);
    }
    
    
    /**
     * Utility method to convert jsons null_string to java null
     * 
     * @param value
     * 
     * @return String
     *      Null if value is a null literal otherwise the value itself
     */
    protected static String stringOrLiteralNull(String value) {
    	return  TalnoRioUtils.stringOrLiteralNull(value);
    }
    
    /**
     *  Utility method to extract the values in JSONObject to  Object  
     * 
     * @param jsonObject
     *      JSONObject for which properties are copied onto object
     */
    
    protected void copyValuesFromJSONObject(JSONObject jsonObject) {
    	try {
    		try {
        		setId(stringOrNull(jsonObject.opt("id")));
        	} catch (ClassCastException e) {
        		setId(String.valueOf(jsonObject.optInt("id")));
        	}
            // An absent createdon falls back to created_at, and then to 0, the unset value.
            setCreatedOn(jsonObject.optLong("createdon", jsonObject.optLong("created_at")));
		} catch (Exception e) {
			throw new DeserializationException("Unable to copy json values to BrightkiteObject" , e);
		}
    }
    
    /**
     * Provides JSONObject that represents this Object
     * 
     * @return
     *      JSONObject
     * @throws JSONException 
     */
    protected JSONObject toJSON() throws JSONException {
    	JSONObject obj = new JSONObject();
    	obj.put("id",getId());
    	// Writes milliseconds under "created_at", which parsing reads when "createdon" is absent.
    	obj.put("created_at",getCreatedAtTimestamp());
    	return obj;
    }
}
