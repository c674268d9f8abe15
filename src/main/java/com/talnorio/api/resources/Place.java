/*
 * Models a named location with a display text and coordinates, readable from JSON and writable
 * back to it. Parsing and toJSON both start from the base class, which handles id and creation
 * time. Equality and hashing cover those base fields plus name, display location and both
 * coordinates. The static helpers parse one object, a text object or a list, and also format a
 * distance in metres as words.
 */
package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IPlace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place extends ResourseObject implements Serializable, IPlace {
	private static final long serialVersionUID = 860898394229429196L;
    private static final String TAG = "Brightkite.Place";               

    private String iName;
    private String iDisplayLocation;
    private double iLatitude;
    private double iLongitude;
    
    
    @Override
	public String getName() {
        return iName;
    }
    
    @Override
	public void setName (String aName) {
        iName = aName;
    }
    
    @Override
	public String getDisplayLocation() {
    	/*
    	 * If display location is null then return empty string
    	 */
        return iDisplayLocation == null ? "" : iDisplayLocation;        
    }
    
    @Override
	public void setDisplayLocation(String aDisplayLocation) {
        iDisplayLocation = aDisplayLocation;
    }
    
    @Override
	public double getLatitude() {
        return iLatitude;
    }
    
    @Override
	public void setLatitude(double aLatitude) {
        iLatitude = aLatitude;
    }
    
    @Override
	public double getLongitude() {
        return iLongitude;
    }
    
    @Override
	public void setLongitude(double aLongtitude) {
        iLongitude = aLongtitude;
    }
       
    /**
     * The name is chosen only when non-empty; otherwise the raw display location is returned,
     * which may itself be null.
     */
    public String getNameOrDisplayLocation() {        
        return ("".equals(iName) || iName == null) ? iDisplayLocation : iName;
    }
	
    public String getOverlayAvatarUrl() {
        return null;
    }

    public String getOverlayDescription() {
        return iDisplayLocation;
    }

    public String getOverlayLabel() {
        return iName;
    }    
    
    /**
     * Distances of 1000 or more become kilometres truncated to one decimal. For example, 1234.5
     * becomes 12.345 tenths, 12 after the int cast, then "1.2 km". Smaller values are truncated to
     * whole metres, so 999.9 gives "999 m".
     */
    public static String distanceAsWords(float distance) {
        String distAsWords = null;

        if (distance >= 1000) {
            // kilometres truncated to one decimal
            distance = (float) ((int)(distance/1000 * 10)/  10.0) ;
            distAsWords = Float.toString(distance) + " km";
        } else {
            distAsWords = Integer.toString((int)distance) + " m";
        }
                
        return distAsWords;
    }    
    
    @Override
    public String toString() {
    	// Can print "null" as the label when both name and display location are null.
    	return String.format("Place (%s)[%s,%s]", getNameOrDisplayLocation(), iLatitude, iLongitude);    	
    }
    
	@Override
	public int hashCode() {
		final int prime = 31;
		// Built on the base hash of id and creation time, matching the fields equals compares, so
		// equal places hash equally.
		int result = super.hashCode();
		result = prime * result
				+ ((iDisplayLocation == null) ? 0 : iDisplayLocation.hashCode());
		long temp;
		temp = Double.doubleToLongBits(iLatitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(iLongitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((iName == null) ? 0 : iName.hashCode());
		return result;		
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base equals already rejects null and other classes, so obj is non-null below.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Place other = (Place) obj;
		if (iDisplayLocation == null) {
			if (other.iDisplayLocation != null)
				return false;
		} else if (!iDisplayLocation.equals(other.iDisplayLocation))
			return false;
		// Comparing bit patterns makes two NaN coordinates equal and makes 0.0 differ from -0.0.
		if (Double.doubleToLongBits(iLatitude) != Double
				.doubleToLongBits(other.iLatitude))
			return false;
		if (Double.doubleToLongBits(iLongitude) != Double
				.doubleToLongBits(other.iLongitude))
			return false;
		if (iName == null) {
			if (other.iName != null)
				return false;
		} else if (!iName.equals(other.iName))
			return false;
		return true;
	}

	@Override
    protected void copyValuesFromJSONObject(JSONObject jsonObject) {
		try {
	        super.copyValuesFromJSONObject(jsonObject);
	        
	        iName = stringOrNull(jsonObject.opt("name"));
	        iDisplayLocation = stringOrNull(jsonObject.opt("display_location"));
	        // optDouble yields NaN when the key is absent or not numeric.
	        iLatitude = jsonObject.optDouble("latitude");
	        iLongitude = jsonObject.optDouble("longitude");
		} catch (Exception e) {
			throw new DeserializationException("Unable to copy json values to Place" , e);
		}
    }
	
	@Override
	public JSONObject toJSON() throws JSONException {		
		JSONObject obj = super.toJSON();
		obj.put("name", getName());
		// Uses the getter, so a null display location is written as "" and does not survive a
		// round trip as null.
		obj.put("display_location",getDisplayLocation());
		obj.put("latitude",getLatitude());
		obj.put("longitude",getLongitude());		
		return obj;
	}	
	
	/**
	 * A null object returns null; anything else is parsed, and failures are rethrown as
	 * DeserializationException.
	 */
	public static final Place fromJSON(JSONObject aJSONObject) {
		Place place = null;
		if (aJSONObject == null) {
			place = null;
		} else {
			try {
				place = new Place();
				place.copyValuesFromJSONObject(aJSONObject);		    	
			} catch (Exception e) {				
				throw new DeserializationException("Unable to deserialize Place from JSON" , e);
			}
    		
		}
    	return place;
    }
	
    /**
     * Expects a single JSON object; array text fails here, while listFromJSON accepts it.
     */
    public static final IPlace fromJSON(String aJSONString) {        
        try {
            JSONObject jsonObject = new JSONObject(aJSONString);
            return fromJSON(jsonObject);
        } catch (Exception e) {        	
			throw new DeserializationException("Unable to deserialize Place from JSON" , e);
        }
    }
    

    public static final List<IPlace> listFromJSON(String json) {
        try {
        	String listOfPlacesJson = json;
            // Non-array text is wrapped in brackets, so one object yields a one-element list.
            if(listOfPlacesJson.length() > 0 && !listOfPlacesJson.startsWith("[")) {
            	listOfPlacesJson = "[" + listOfPlacesJson + "]";
            }
            List<IPlace> places = new ArrayList<IPlace> (); 
            JSONArray jsonArray = new JSONArray(listOfPlacesJson);
            for(int i = 0; i < jsonArray.length(); i++) {
                // A non-object element fails the cast, and the catch rethrows that as
                // DeserializationException.
                JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                places.add(fromJSON(jsonObject));
            }
            return places;           
        } catch (Exception e) {
    		throw new DeserializationException("Unable to deserialize Place from JSON" , e);
        }    	     
    }    
}
