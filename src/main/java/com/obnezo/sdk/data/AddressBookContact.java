package com.obnezo.sdk.data;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obnezo.sdk.util.ValueUtils;

import java.util.ArrayList;

/**
 * AddressBook contact information.  A contact in the address book consists of several database
 * rows in a Contacts content provider.
 */
public final class AddressBookContact {

    /** Lookup key of this contact; used for equality */
    public String lookupKey;
    /** contact id */
    public long contactId;
    public long primaryRawContact;
    /** Use the avatarUri to load the contact image */
    public Uri avatarUri;

    /** List of fields, phone numbers, instant message, addresses... */
    public ArrayList<AddressBookField> fields = new ArrayList<AddressBookField>();

    /**
     * Both caches are filled on first use and never reset. Later changes to the name fields or to
     * the fields list do not update the initials or display name once they are computed.
     */
    private String cachedInitials;
    private String cachedDisplayName;
    
    public String givenName;
    public String middleName;
    public String familyName;
    public String displayName;

    public AddressBookContact(String lookupKey, long contactId, long primaryRawContact) {
        this(lookupKey, contactId, primaryRawContact, null, null, null, null);
    }
    
    public AddressBookContact(String lookupKey, long contactId, long primaryRawContact, String givenName, String middleName, String familyName, String displayName) {
        this.lookupKey = lookupKey;
        this.contactId = contactId;
        this.primaryRawContact = primaryRawContact;
        this.givenName = givenName;
        this.middleName = middleName;
        this.familyName = familyName;
        this.displayName = displayName;
    }

    public void add(AddressBookField field) {
        fields.add(field);
    }
    
    /**
     * This returns on the first phone field whose value1 or value2 contains the text as an exact,
     * case-sensitive substring. Non-phone fields never match.
     */
    public boolean containsNumber(String partialNumber) {
        boolean found = false;
        for (AddressBookField f : fields) {
            if (f.checkPartialNumber(partialNumber)) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    public boolean containsValue(String needle) {
        return containsNumber(needle) || containsName(needle);
    }
    
    /**
     * The stored names are lowercased but partialMatch is not, so callers must pass a lowercase
     * needle. middleName is not searched.
     */
    public boolean containsName(String partialMatch) {
        return (displayName != null && displayName.toLowerCase().indexOf(partialMatch) != -1) ||
                (givenName != null && givenName.toLowerCase().indexOf(partialMatch) != -1) ||
                (familyName != null && familyName.toLowerCase().indexOf(partialMatch) != -1);
    }
    
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("AddressBookContact[lookupKey="); //$NON-NLS-1$
        s.append(lookupKey);
        s.append(", contactId="); //$NON-NLS-1$
        s.append(contactId);
        s.append(", givenName="); //$NON-NLS-1$
        s.append(givenName);
        s.append(", middleName="); //$NON-NLS-1$
        s.append(middleName);
        s.append(", familyName="); //$NON-NLS-1$
        s.append(familyName);
        s.append(", displayName="); //$NON-NLS-1$
        s.append(displayName);
        s.append(", fields["); //$NON-NLS-1$
        for (AddressBookField f : fields) {
            s.append(f.toString());
        }
        s.append("]]");  //$NON-NLS-1$

        return s.toString();
    }

    /**
     * Retrieves the contact initials, computed from the given name, family name and display name.
     * The result is cached.
     * @return the initials
     */
    public String getInitials() {
        if (cachedInitials != null) {
            return cachedInitials;
        }

        // Initials may come from the phone number, because getDisplayName falls back to it when
        // there is no display name.
        String initials = ValueUtils.getInitials(givenName, familyName, getDisplayName());
        
        cachedInitials = initials;

        return initials;
    }
    
    /**
     * Get the display name of the contact.
     * The order used to determine the display name:
     * - display name value from address book db
     * - primary mobile number
     * 
     * @return The display name of the contact. If display name cannot be determined returns an empty string
     */
	public String getDisplayName() {
        if (cachedDisplayName != null) {
            return cachedDisplayName;
        }

        // An empty display name counts as missing. The fallback is the primary mobile number, and
        // if there is none an empty string is cached, so this never returns null.
        if (displayName != null && displayName.length() > 0) {
        	cachedDisplayName = displayName;
        } else {
        	cachedDisplayName = getPrimaryMobileNumber();
        }
        
		if (cachedDisplayName == null) {
			cachedDisplayName = "";
		}
		
		return cachedDisplayName;
	}

    /**
     * Compare contact using the lookup key parameters only.
     */
    @Override
    public boolean equals(Object obj) {
        // Any object that is not an AddressBookContact, including null, compares unequal. equals
        // and hashCode both rely on lookupKey, which must be non-null.
        if (obj == null || !(obj instanceof AddressBookContact)) {
            return super.equals(obj);
        }
        
        return ((AddressBookContact)obj).lookupKey.equals(lookupKey);
    }
    
    @Override
    public int hashCode() {
        return lookupKey.hashCode();
    }

    /**
     * @return  The value of the primary phone field. Null if none exists.
     */
    public String getPrimaryMobileNumber() {
		AddressBookField primaryPhoneField = getPrimaryPhoneField();
		if (primaryPhoneField != null) {
			return primaryPhoneField.value1;
		}
		
		return null;
	}
	
	/**
	 * @return The primary phone field address book field (only phone numbers fields are checked),
	 * 		   otherwise the first phone field. Null if none exists.
	 */
	public AddressBookField getPrimaryPhoneField() {
		AddressBookField primaryPhoneField = null; 
		
		// A phone field flagged primary wins outright; otherwise the first phone field in list
		// order is kept. For example, [email, phone A, phone B (primary)] gives B, and [phone A,
		// phone B] gives A.
		for (AddressBookField f : fields) {
			if (!f.isOfType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				continue;				
			}

			if (f.isPrimary) {
				primaryPhoneField = f;
				break;
			}

			if (primaryPhoneField == null) {
				primaryPhoneField = f;				
			}
		}
		
		return primaryPhoneField;
	}
	
    /**
     * Matches are appended to the given list without clearing it, and that same list is returned.
     */
    public ArrayList<AddressBookField> getFields(String mimeType, ArrayList<AddressBookField> fieldList) {
        for (AddressBookField f : fields) {
            if (f.isOfType(mimeType)) {
                fieldList.add(f);
            }
        }
        return fieldList;
    }
    
    /**
     * Adds the normalized numbers (if available) in the buffer parameter.
     * @param buffer list the numbers are added to, skipping ones already present
     * @return The buffer parameter
     */
	public ArrayList<String> getNormalizedNumbers(ArrayList<String> buffer) {
        // value2 holds the normalized number. Duplicates are checked against everything already in
        // the buffer, so one buffer can collect unique numbers across several contacts.
        for (AddressBookField f : fields) {
            if (f.isOfType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) && 
            	f.hasNormalizedNumber() && !buffer.contains(f.value2)) {
            	
            	buffer.add(f.value2);
            }
        }
        
        return buffer;
	}

    /**
     * Check if this contact contains a mimetype + type + value match.
     */
    public boolean contains(AddressBookField fieldA) {
        // A field with null value1 never matches. mimeType is compared with equals, so stored
        // fields must have a non-null mimeType.
        for (AddressBookField fieldB : fields) {
            if (fieldB.mimeType.equals(fieldA.mimeType) && fieldB.type == fieldA.type &&
                    fieldB.value1 != null && fieldB.value1.equals(fieldA.value1)) {
                return true;
            }
        }
        return false;
    }
}
