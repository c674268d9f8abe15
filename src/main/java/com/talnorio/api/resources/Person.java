/*
 * Holds one person's profile built from service JSON. The static parsers turn text into JSON
 * objects and pass each one to copyValuesFromJSONObject. That method lets the base class read the
 * id and creation time first, then fills the profile fields. It also works out derived state: a
 * contact type from any facebook external id and from the imported flag, free messaging for
 * facebook-only contacts, and feature flags from a comma-separated settings string. Every parse
 * failure is rethrown as DeserializationException.
 */
package com.talnorio.api.resources;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person extends ResourseObject implements Serializable, IPerson {
    
    private static final String LOG_TAG = "TalnoRio.Person";
    private static final long serialVersionUID = -2748749827980998391L;
    private String iName;
    private String iDisplayName;
    private String iAvatarUrl;
    private String iMoodIconType;
    private String iUserName;
    private String iDescription;
    private String iEmail;
    /**
     * Zero when "last_activeon" is absent, because optLong defaults to 0.
     */
    private long iLastActiveOn;
    private int iEmailConfirmed;
    private long iModifiedOn;
    private String iAge;
    private String iDob;
    private String iGender;
    private String iPhone;
    /**
     * Keeps this default unless an "addressbook_contact" object is present, which replaces it with
     * the converted "phone_type".
     */
    private int iPhoneType = 7;    
    private String iCountry;
    private String iWebsite;
    private String iReletionship;
    private String iInverseRelatonship;
    private boolean iIsBlocked;
    private boolean iIsFavorite;
    private boolean iIsImported;
    private String iLanguage;
    private int iFriendCount;
    private int iFansCount;
    /**
     * Stays null unless "external_ids" yields at least one entry, so callers can see null rather
     * than an empty list.
     */
    private List<IExternalId> iExternalIds;
    private List<IConversation> iConversations;
    private boolean iIsLimited;
    private String mNotificationChannels;
    private boolean mFreeMessaging; 
    /**
     * Stays 0 unless parsing finds a facebook external id (1 or 3) or the imported flag (2).
     */
    private int mContactType = 0;   
    /**
     * Set only when the "client_settings" entry lists "magicwords".
     */
    private boolean mIsMwEnabled = false;
    /**
     * Set only when the "client_settings" entry lists "magicwords_debug"; nothing in this class
     * resets it to false.
     */
    private boolean mIsMwDebugEnabled;
    private boolean mIsPhoneConfirmed = false;
    private boolean mIsEmailConfirmed = false;
    private int mPresence = 0;
    private String mCallConfirmationId;

    
    /**
     * Class.toString() gives "class com.talnorio.api.resources.Person", so HASH_CACHE_KEY is
     * that text followed by "HASHED_PHONES".
     */
    public static final String CACHE_KEY = Person.class.toString();
    public static final String HASH_CACHE_KEY = Person.class.toString() + "HASHED_PHONES" ;
    

    @Override
	public String getName() {
        return iName;
    }

    @Override
	public void setName(String aName) {
        iName = aName;
    }

    @Override
	public String getDisplayName() {
        return iDisplayName;
    }

    @Override
	public void setDisplayName(String aDisplayName) {
        iDisplayName = aDisplayName;
    }

    @Override
	public String getAvatarUrl() {
        return iAvatarUrl;
    }

    @Override
	public void setAvatarUrl(String aAvatarUrl) {
        iAvatarUrl = aAvatarUrl;
    }

    @Override
	public String getMoodIconType() {
        return iMoodIconType;
    }

    @Override
	public void setMoodIconType(String aMoodIconType) {
        iMoodIconType = aMoodIconType;
    }

    @Override
	public String getUserName() {
        return iUserName;
    }

    @Override
	public void setUserName(String aUserName) {
        iUserName = aUserName;
    }

    @Override
	public String getDescription() {
        return iDescription;
    }

    @Override
	public void setDescription(String aDescription) {
        iDescription = aDescription;
    }

    @Override
	public String getEmail() {
        return iEmail;
    }

    @Override
	public void setEmail(String aEmail) {
        iEmail = aEmail;
    }

    @Override
	public long getLastActiveOn() {
        return iLastActiveOn;
    }

    @Override
	public void setLastActiveOn(long aLastActiveOn) {
        iLastActiveOn = aLastActiveOn;
    }

    @Override
	public int getEmailConfirmed() {
        return iEmailConfirmed;
    }

    @Override
	public void setEmailConfirmed(int aEmailConfirmed) {
        iEmailConfirmed = aEmailConfirmed;
    }

    @Override
	public long getModifiedOn() {
        return iModifiedOn;
    }

    @Override
	public void setModifiedOn(long aModifiedOn) {
        iModifiedOn = aModifiedOn;
    }

    @Override
	public String getAge() {
        return iAge;
    }

    @Override
	public void setAge(String aAge) {
        iAge = aAge;
    }

    @Override
	public String getDob() {
        return iDob;
    }

    @Override
	public void setDob(String aDob) {
        iDob = aDob;
    }

    @Override
	public String getGender() {
        return iGender;
    }

    @Override
	public void setGender(String aGender) {
        iGender = aGender;
    }

    @Override
	public String getPhone() {
        return iPhone;
    }

    @Override
	public void setPhone(String aPhone) {
        iPhone = aPhone;
    }
    
    @Override
	public int getPhoneType() {    	
    	return iPhoneType;
    }
    
    @Override
	public void setPhoneType(int phoneType) {    	
    	iPhoneType = phoneType;
    }

    @Override
	public String getCountry() {
        return iCountry;
    }

    @Override
	public void setCountry(String aCountry) {
        iCountry = aCountry;
    }

    @Override
	public String getWebsite() {
        return iWebsite;
    }

    @Override
	public void setWebsite(String aWebsite) {
        iWebsite = aWebsite;
    }

    @Override
	public String getReletionship() {
        return iReletionship;
    }

    @Override
	public void setReletionship(String aReletionship) {
        iReletionship = aReletionship;
    }

    @Override
	public String getInverseRelatonship() {
        return iInverseRelatonship;
    }

    @Override
	public void setInverseRelatonship(String aInverseRelatonship) {
        iInverseRelatonship = aInverseRelatonship;
    }

    @Override
	public boolean isIsBlocked() {
        return iIsBlocked;
    }

    @Override
	public void setIsBlocked(boolean aIsBlocked) {
        iIsBlocked = aIsBlocked;
    }

    @Override
	public boolean isIsFavorite() {
        return iIsFavorite;
    }

    @Override
	public void setIsFavorite(boolean aIsFavorite) {
        iIsFavorite = aIsFavorite;
    }

    @Override
	public boolean isIsImported() {
		return iIsImported;
	}

    @Override
	public void setIsImported(boolean aIsImported) {
		iIsImported = aIsImported;
	}

    @Override
	public boolean getIsLimited() {
        return iIsLimited;
    }

    @Override
	public void setIsLimited(boolean aIsLimited) {
        iIsLimited = aIsLimited;
    }

    @Override
	public String getLanguage() {
        return iLanguage;
     }

    @Override
	public void setLanguage(String aLanguage) {
        iLanguage = aLanguage;
    }

    @Override
	public int getFriendCount() {
        return iFriendCount;
    }

    @Override
	public void setFriendCount(int aFriendCount) {
        iFriendCount = aFriendCount;
    }

    @Override
	public int getFansCount() {
        return iFansCount;
    }

    @Override
	public void setFansCount(int aFansCount) {
        iFansCount = aFansCount;
    }

    @Override
	public List<IExternalId> getExternalIds() {
        return iExternalIds;
    }

    @Override
	public void setExternalIds(List<IExternalId> aExternalIds) {
        iExternalIds = aExternalIds;
    }

    @Override
	public List<IConversation> getConversations() {
        return iConversations;
    }

    @Override
	public void setConversations(List<IConversation> aConversations) {
        iConversations = aConversations;
    }
  
    
    /**
     * Expects the text to be a JSON array and uses only its first element; any later elements are
     * ignored. An empty array or a non-object first element makes getJSONObject throw, which
     * surfaces as DeserializationException.
     */
    public static final IPerson fromJSON (String json) {         
        try {                                                                                  
            JSONArray personJsonObjs = new JSONArray(json);
            JSONObject personJsonObj = personJsonObjs.getJSONObject(0);
            return personJsonObj != null ? fromJSON(personJsonObj) : null;           
        } catch (Exception e) {
        	throw new DeserializationException("Unable to deserialize Person from JSON" , e); 
        }    	                
    }
    
    /**
     * A null object returns null instead of throwing; any other input gives a new Person filled by
     * copyValuesFromJSONObject.
     */
    public static final IPerson fromJSON(JSONObject jsonObject) {
    	Person person = null;
        if (jsonObject != null) {        	
        	try {
                person = new Person();
                person.copyValuesFromJSONObject(jsonObject);                        	
        	} catch (Exception e) {
            	throw new DeserializationException("Unable to deserialize Person from JSON" , e);
            }
        }
        return person;    	
    }
    
    /**
     * Accepts either an array or a bare object. For example, "{...}" is wrapped into "[{...}]" and
     * yields a one-element list. An empty string is left unwrapped and fails in the JSONArray
     * constructor, and null fails on length(); both are rethrown as DeserializationException.
     */
    public static final List<IPerson> listFromJSON(String json) {
        try {
        	String listOfPersonJson = json;
            if(listOfPersonJson.length() > 0 && !listOfPersonJson.startsWith("[")) {
            	listOfPersonJson = "[" + listOfPersonJson + "]";
            }
            List<IPerson> people = new ArrayList<IPerson> (); 
            JSONArray jsonArray = new JSONArray(listOfPersonJson);
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                people.add(fromJSON(jsonObject));
            }
            return people;           
        } catch (Exception e) {
        	throw new DeserializationException("Unable to deserialize list of Person from JSON." , e);
        }    	     
    }

    
    @Override
    protected void copyValuesFromJSONObject(JSONObject jsonObject) {
        try {
            // Must run first: it sets iId from "id", and the facebook branch below decides the
            // contact type by whether iId is still null.
            super.copyValuesFromJSONObject(jsonObject);
            // The string fields go through stringOrNull, so absent keys leave them null rather
            // than empty.
            iName = stringOrNull(jsonObject.opt("name"));
            iDisplayName = stringOrNull(jsonObject.opt("display_name"));
            iAvatarUrl = stringOrNull(jsonObject.opt("avatar_url"));
            iMoodIconType = stringOrNull(jsonObject.opt("mood_icon_type"));
            iUserName = stringOrNull(jsonObject.opt("username"));
            iDescription = stringOrNull(jsonObject.opt("description"));
            iEmail = stringOrNull(jsonObject.opt("email"));
            iLastActiveOn = jsonObject.optLong("last_activeon");
            iAge = stringOrNull(jsonObject.opt("age"));
            iGender = stringOrNull(jsonObject.opt("gender"));
            iPhone = stringOrNull(jsonObject.opt("phone"));
            iCountry = stringOrNull(jsonObject.opt("country")); 
            iWebsite = stringOrNull(jsonObject.opt("website"));
            iReletionship = stringOrNull(jsonObject.opt("relationship"));
            iInverseRelatonship = stringOrNull(jsonObject.opt("inverse_relationship"));
            // optBoolean and optInt give false and 0 for absent keys, so these fields never stay
            // at earlier values.
            iIsBlocked = jsonObject.optBoolean("isblocked");
            iIsFavorite = jsonObject.optBoolean("isfavorite");
            iFriendCount = jsonObject.optInt("friends_count");
            iFansCount = jsonObject.optInt("fans_count");            
            iDob = stringOrNull(jsonObject.opt("dob"));
            try {
            	// getJSONObject throws JSONException when the key is absent. The catch below then
            	// keeps the top-level phone and the default phone type.
            	JSONObject addressbook = jsonObject.getJSONObject("addressbook_contact");
            	// optString gives "" for an absent key, and the result always replaces the
            	// top-level phone once the address book object exists.
            	String phone = addressbook.optString("phone");
            	iPhone = phone;          	                	
            	String phoneType = addressbook.optString("phone_type");
            	iPhoneType = TalnoRioUtils.getPhoneTypeAsInt(phoneType);              	
            	String email = stringOrNull(addressbook.opt("email"));
            	// The address book email fills in only a missing top-level email; a top-level
            	// value wins.
            	if (iEmail == null && email != null) {
            		iEmail = email;
            	}            	            	            	
            } catch (JSONException e) {
            	//no address book contact
            }
            try {   
            	JSONArray externalIds = null;
            	try {
            		// An absent key makes both this lookup and the object fallback throw. The
            		// outer catch then leaves iExternalIds untouched.
            		externalIds = jsonObject.getJSONArray("external_ids");
            	} catch (JSONException e) {
            		// a single external id may come as an object instead of an array
            		final JSONObject j = jsonObject.getJSONObject("external_ids");
            		externalIds = new JSONArray();
            		externalIds.put(j);
            	}
            	
                // An empty array leaves iExternalIds null. An element that is not an object throws
                // mid-loop, and the outer catch swallows it with the entries added so far kept.
                if(externalIds != null && externalIds.length() > 0) {
                	iExternalIds = new ArrayList<IExternalId>();
                    for(int i = 0; i < externalIds.length(); i++) {                    	
                    	JSONObject externalId = externalIds.getJSONObject(i);
                        IExternalId extId = new ExternalId();
                        extId.setEmail(stringOrNull(externalId.opt("email")));
                        extId.setName(stringOrNull(externalId.opt("name")));
                        String service = stringOrNull(externalId.opt("service"));
                        extId.setService(service);
                        String userId = stringOrNull(externalId.opt("userid"));
                        extId.setUserId(userId);
                        extId.setWebSite(stringOrNull(externalId.opt("website")));
                        String avatar = stringOrNull(externalId.opt("profile_image_url"));
                        // "profile_image_url" is preferred; "avatar" is used only when it is null
                        // or empty.
                        if(avatar == null || avatar.length() == 0) {
                            avatar = stringOrNull(externalId.opt("avatar"));                            
                        }
                        extId.setAvatarUrl(avatar);   
                        
                        // The service name is matched case-insensitively, and an entry without
                        // "userid" never changes id or type.
                        if (userId !=null && "facebook".equalsIgnoreCase(service)){
                        	// With several facebook entries on a person without an id, the first
                        	// sets type 3 and adopts its userid as iId. The second then sees iId
                        	// set and changes the type to 1.
                        	if (iId == null){   
                        		// facebook-only contact
                        		mContactType = 3;                    	
                        		iId = userId;                    		
                        	} else {
                        		// known contact connected to facebook
                        		mContactType = 1;                    		
                        	}                   	
                        	// The facebook avatar is used only when the profile has no avatar of
                        	// its own.
                        	if (iAvatarUrl == null) {
                        		iAvatarUrl = avatar;
                        	}
                        }
                        extId.setProfileUrl(stringOrNull(externalId.opt("profile_url")));
                        // Set after the facebook branch, so the entry carries an id adopted from
                        // its own userid.
                        extId.setContactId(iId);
                        iExternalIds.add(extId);
                    }
                }
            } catch (JSONException e) {}
            
            mNotificationChannels = stringOrNull(jsonObject.opt("notification_channels"));
            
            try {
            	// getBoolean takes a JSON boolean. If that fails, getInt is tried, and any nonzero
            	// number counts as imported. If both fail, the field keeps its current value.
            	iIsImported =  jsonObject.getBoolean("isimported");            	            	
            } catch (JSONException e) {
            	try {
            		int isImported = jsonObject.getInt("isimported");
            		iIsImported = isImported == 0 ? false : true;
            	} catch (JSONException e1) {
            		//ignore
            	}            	          	
            }
            // Runs after the external id loop, so an imported contact becomes type 2 even when
            // facebook had set 1 or 3.
            if (iIsImported) {
            	// imported phone contact
            	mContactType = 2;            	
            }          
            
            String clientSettings = stringOrNull(jsonObject.opt("client_settings"));
            if (clientSettings != null) {
            	// Entries must match exactly after splitting on commas. In "magicwords,
            	// magicwords_debug" the second entry has a leading space, so only the first flag
            	// is set.
            	String[] settings = clientSettings.split(",");
            	if (settings != null) {
            		for (int i=0; i < settings.length; i++) {
            			if ("magicwords".equals(settings[i])) {
            				mIsMwEnabled = true;
            			} else if ("magicwords_debug".equals(settings[i])){
            				mIsMwDebugEnabled = true;
            			}
            		}
            	}
            }
                       
            mFreeMessaging = jsonObject.optBoolean("free_messaging");       
            
            // optInt gives 0 for an absent key, so a missing value counts as unconfirmed. Values
            // other than 0 or 1 leave the flag as it was.
            int phoneConfirmed = jsonObject.optInt("phone_confirmed");
            if (phoneConfirmed == 1){   
		        mIsPhoneConfirmed  = true;
		    } else if (phoneConfirmed == 0){
		        mIsPhoneConfirmed = false;
		    }
            
            int emailConfirmed = jsonObject.optInt("email_confirmed");
            if (emailConfirmed == 1){
            	mIsEmailConfirmed  = true;
		    } else if (emailConfirmed == 0){
		    	mIsEmailConfirmed = false;
		    }            
            
            // Checked after the imported override, so a facebook-only entry that is also imported
            // is type 2 and is not forced free.
            if (mContactType == 3) {
            	//FB  users are free by  default
            	mFreeMessaging = true;
            }
            // The null fallback makes an absent key yield null rather than the empty string plain
            // optString gives.
            mCallConfirmationId = jsonObject.optString("call_confirmation_id", null);
                  
        } catch (Exception e) {
        	throw new DeserializationException("Unable to copy json values to Person" , e);
        }
    }
    
    
   
    @Override
    public IBriefPerson toBriefPerson() {
        // The id passed on may be one adopted from a facebook userid, and the free messaging flag
        // may have been forced on during parsing.
        return new BriefPerson(iId, iDisplayName, iAvatarUrl, iMoodIconType, iUserName, mFreeMessaging);
    }

    @Override
    public String getNotificationChannels() {  
        return mNotificationChannels;          
    }

    @Override
    public void setNotificationChannels(String method) {
        mNotificationChannels = method;  
        
    }

    @Override
    public boolean isMwEnabled() {        
        return mIsMwEnabled;
    }

    @Override
    public boolean isMwDebugEnabled() {        
        return mIsMwDebugEnabled;
    }
    
    @Override
    public void setFreeMessaging(boolean isFreeMessaging) {              
        mFreeMessaging = isFreeMessaging;
    }

    @Override
    public boolean isFreeMessaging() {                   
        return mFreeMessaging;
    }
    
    @Override
    public void setContactType(int contactType) {   
    	mContactType = contactType;
    }

    @Override
    public int getContactType() {
        return mContactType;
    }

    @Override
    public boolean isPhoneConfirmed() {        
        return mIsPhoneConfirmed;
    }

    @Override
    public boolean isEmailConfirmed() {        
        return mIsEmailConfirmed;
    }

    @Override
    public void setPresence(int presence) {    
        mPresence = presence;
    }

    @Override
    public int getPresence() {        
        return mPresence;
    }
    
    
    @Override
	public String getCallConfirmationId() {
		return mCallConfirmationId;
	}
    
    
   
}
