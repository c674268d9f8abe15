/*
 * Reads contacts from the Android contacts provider into AddressBookContact objects carrying name,
 * phone, email and website fields, and forwards change notifications for the contacts URI to one
 * listener. getContacts and getContact run a Data query sorted by lookup key, start a contact
 * whenever the key changes, and pass every row to addContent, which picks a handler by MIME type
 * to build an AddressBookField. When the provider has no normalized form of a phone number, it is
 * normalized to E.164 with libphonenumber, using the region parsed from a reference number.
 * searchContacts instead uses the phone lookup URI and returns contacts that hold only a lookup
 * key and id.
 */
package com.obnezo.sdk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.AddressBookField;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for retrieving information from the address book.
 */
public final class AddressBookManager extends ContentObserver {
    private static final String TAG = "idtm_AddressBookManager";

    /** The registered listener for the changes. */
    private AddressBookListener listener;

    public AddressBookManager() {
        // With no Handler given, change notifications are not posted to any particular looper.
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        // The callback without a URI is forwarded with a null uri, so the listener has a single
        // entry point for both platform callbacks.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Changes that arrive while no listener is set are dropped.
        if (listener != null) {
            listener.onAddressBookChanged(selfChange, uri);
        }
    }

    /**
     * A non-null listener registers this observer on the contacts URI including descendant URIs;
     * passing null unregisters it from the given context's resolver.
     */
    public void setListener(AddressBookListener listener, Context context) {
        this.listener = listener;
        if(listener != null) {
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
        } else {
            context.getContentResolver().unregisterContentObserver(this);
        }
    }

    /**
     * Get all contacts.
     *
     * @param context Context.
     * @param referenceNumber Sender mobile number used for determining the correct country code in case it is missing.
     * @return All contacts available in the system.
     */
    public List<AddressBookContact> getContacts(Context context, String referenceNumber) {
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        // regionCode is null when referenceNumber is empty or cannot be parsed, and then numbers
        // without a provider-normalized form get a null normalized number.
        String regionCode = getRegionCode(pnu, referenceNumber);

        ContentResolver resolver = context.getContentResolver();

        // Only rows of contacts that have a phone number and are in a visible group, and only name
        // and phone rows; sorting by lookup key keeps each contact's rows adjacent, which the
        // grouping loop below depends on.
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
            null,
            ContactsContract.Data.HAS_PHONE_NUMBER + "!=0 AND "  +
            ContactsContract.Data.IN_VISIBLE_GROUP + "!=0 AND " +
            "(" +
                ContactsContract.Data.MIMETYPE + "=? OR " +
                ContactsContract.Data.MIMETYPE + "=? " +
            ")",
            new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE},
            ContactsContract.Data.LOOKUP_KEY);

        ArrayList<AddressBookContact> contacts = new ArrayList<AddressBookContact>();
        AddressBookContact curContact = null;
        AddressBookContact newContact = null;
        while(c.moveToNext()) {
            String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
            // A new contact starts at the first row and whenever the key differs from the previous
            // row's; keys a, a, b give two contacts, with the second a row adding its field to the
            // first.
            if (curContact == null || !curContact.lookupKey.equals(lookupKey)) {
                // The row's _ID and NAME_RAW_CONTACT_ID seed the contact; addContent later
                // compares each row's RAW_CONTACT_ID with the contact's primaryRawContact to
                // decide isPrimary.
                newContact = new AddressBookContact(lookupKey,
                        c.getLong(c.getColumnIndex(ContactsContract.Data._ID)),
                        c.getLong(c.getColumnIndex(ContactsContract.Data.NAME_RAW_CONTACT_ID)));
                curContact = newContact;
                contacts.add(newContact);

                // The photo URI is read only from a contact's first row, and an empty string
                // leaves avatarUri unset.
                String uri = c.getString(c.getColumnIndex(ContactsContract.Data.PHOTO_URI));
                if (uri != null && uri.length() > 0) {
                    newContact.avatarUri = Uri.parse(uri);
                }
            }

            String mimeType = c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE));
            // newContact is the same object as curContact here, so every row, the first included,
            // adds its content to the current contact.
            addContent(newContact, mimeType, c, pnu, regionCode);
        }
        c.close();
        return contacts;
    }

    /**
     * Search contacts with specified mobile number.
     *
     * @param context Context.
     * @param mobileNumber Mobile number to be searched for.
     * @param referenceNumber Sender mobile number used for determining the correct country code in case it is missing.
     * @return Found AddressBookContact objects with specified mobile number.
     */
    public List<AddressBookContact> searchContacts(Context context, String mobileNumber, String referenceNumber) {
        List<AddressBookContact> buf = new ArrayList<AddressBookContact>(); 
        // The number is URI-encoded so characters such as + or spaces survive as one path segment
        // of the filter URI.
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobileNumber));
        String[] np = new String[] {
            PhoneLookup.LOOKUP_KEY,
            PhoneLookup._ID
        };
        Cursor cur = context.getContentResolver().query(lookupUri, np, null, null, null);
        // A null cursor yields an empty list.
        if (cur != null) {
            while (cur.moveToNext()) {
                String lookupKey = cur.getString(cur.getColumnIndex(PhoneLookup.LOOKUP_KEY));
                long id = cur.getLong(cur.getColumnIndex(PhoneLookup._ID));
                // Contacts found this way carry only the lookup key, the id and 0 as third
                // argument, with no names, fields or avatar.
                AddressBookContact contact = new AddressBookContact(lookupKey, id, 0);
                // Repeated rows are dropped according to AddressBookContact's contains check on
                // the list.
                if(!buf.contains(contact)) {
                    buf.add(contact);
                }
            }
            cur.close();
        }

        return buf;
    }

    public AddressBookContact getContact(Context context, String lookupKey, String contactUri, String referenceNumber) {
        ContentResolver resolver = context.getContentResolver();

        // A non-empty contactUri overrides the lookupKey argument; if the URI resolves to no row,
        // null is returned without querying the data table.
        if (!TextUtils.isEmpty(contactUri)) {
            lookupKey = getLookupKey(resolver, contactUri);
            if (lookupKey == null) {
                return null;
            }
        }

        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        String regionCode = getRegionCode(pnu, referenceNumber);

        // Same filters as getContacts, but restricted to one lookup key and also taking email and
        // website rows.
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
            null,
            ContactsContract.Data.LOOKUP_KEY + "=? AND " +
            ContactsContract.Data.HAS_PHONE_NUMBER + "!=0 AND "  +
            ContactsContract.Data.IN_VISIBLE_GROUP + "!=0 AND " +
            "(" +
                ContactsContract.Data.MIMETYPE + "=? OR " +
                ContactsContract.Data.MIMETYPE + "=? OR " +
                ContactsContract.Data.MIMETYPE + "=? OR " +
                ContactsContract.Data.MIMETYPE + "=? " +
            ")",
            new String[]{lookupKey, StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
            ContactsContract.Data.LOOKUP_KEY);

        // Remains null when no row matches, for example when the contact has no phone number or is
        // not in a visible group, so callers must handle a null result.
        AddressBookContact contact = null;
        while(c.moveToNext()) {
            if (contact == null) {
                contact = new AddressBookContact(c.getString(c.getColumnIndex(ContactsContract.Data.LOOKUP_KEY)),
                        c.getLong(c.getColumnIndex(ContactsContract.Data._ID)),
                        c.getLong(c.getColumnIndex(ContactsContract.Data.NAME_RAW_CONTACT_ID)));

                String uri = c.getString(c.getColumnIndex(ContactsContract.Data.PHOTO_URI));
                if (uri != null && uri.length() > 0) {
                    contact.avatarUri = Uri.parse(uri);
                }
            }

            String mimeType = c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE));
            addContent(contact, mimeType, c, pnu, regionCode);
        }
        c.close();
        return contact;
    }

    /**
     * Gets the lookup key for the specified contactUri.
     *
     * @param resolver The resolver to use when querying the store.
     * @param contactUri The contact uri for which the lookup key is asked for.
     * @return Lookup key or null if it cannot be found.
     */
    private String getLookupKey(ContentResolver resolver, String contactUri) {
        Uri uri = Uri.parse(contactUri);
        // Queries the contact URI itself and reads LOOKUP_KEY from its first row; no row gives
        // null.
        Cursor cursor = resolver.query(uri, null, null, null, null);

        String lookupKey = null;
        if (cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
            lookupKey = cursor.getString(idx);
        }
        cursor.close();

        return lookupKey;
    }

    private void addContent(AddressBookContact contact, String mimeType, Cursor c, PhoneNumberUtil pnu, String regionCode) {
        // isPrimary is true when the row comes from the raw contact recorded as the contact's
        // primaryRawContact, so fields of linked raw contacts can be told apart.
        boolean isPrimary = (c.getInt(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)) == contact.primaryRawContact);

        // Rows of any other MIME type add nothing.
        if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
            handleStructuredNames(contact, c, isPrimary);
        } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
            handlePhoneField(contact, c, isPrimary, mimeType, pnu, regionCode);
        } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
            handleEmailField(contact, c, mimeType, isPrimary);
        } else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
            handleWebField(contact, c, mimeType);
        }
    }

    private void handleStructuredNames(AddressBookContact contact, Cursor c, boolean isPrimary) {
        // Name parts come only from the primary raw contact's name row, so name rows of other
        // linked raw contacts are ignored; empty values arrive as null via getString.
        if (isPrimary) {
            contact.displayName = getString(c, StructuredName.DISPLAY_NAME);
            contact.givenName = getString(c, StructuredName.GIVEN_NAME);
            contact.middleName = getString(c, StructuredName.MIDDLE_NAME);
            contact.familyName = getString(c, StructuredName.FAMILY_NAME);
        }
    }

    private void handlePhoneField(AddressBookContact contact, Cursor c, boolean isPrimary, String mimeType,
            PhoneNumberUtil pnu, String regionCode) {
        String displayNumber = getString(c, Phone.NUMBER);
        String normalizedNumber = getString(c, Phone.NORMALIZED_NUMBER);
        int type = c.getInt(c.getColumnIndex(Phone.TYPE));

        // Without a provider-normalized number, an E.164 form is derived from the displayed
        // number; it may still be null if no region is known or parsing fails.
        if(normalizedNumber == null || normalizedNumber.length() == 0) {
            normalizedNumber = normalizeNumber(displayNumber, pnu, regionCode);
        }

        // Rows with an empty number add no field.
        if(displayNumber != null && displayNumber.length() > 0) {
            AddressBookField field = null;
            // The label is kept only for the custom type, since standard types are identified by
            // the type code alone.
            if(type == Phone.TYPE_CUSTOM) {
                String label = c.getString(c.getColumnIndex(Phone.LABEL));
                field = new AddressBookField(mimeType, type, displayNumber, normalizedNumber, label, isPrimary);
            } else {
                field = new AddressBookField(mimeType, type, displayNumber, normalizedNumber, null, isPrimary);
            }
            // A field the contact already holds, as judged by contains, is not added twice, e.g.
            // the same number stored on two linked raw contacts.
            if(!contact.contains(field)) {
                contact.add(field);
            }
        }
    }

    private void handleEmailField(AddressBookContact contact, Cursor c, String mimeType, boolean isPrimary) {
        String emailAddress = getString(c, Email.DATA);
        int type = c.getInt(c.getColumnIndex(Email.TYPE));
        if(emailAddress != null && emailAddress.length() > 0) {
            AddressBookField field = null;
            if(type == Email.TYPE_CUSTOM) {
                String label = c.getString(c.getColumnIndex(Email.LABEL));
                // Emails have no display value; the address goes into the normalized slot.
                field = new AddressBookField(mimeType, type, null, emailAddress, label, isPrimary);
            } else {
                field = new AddressBookField(mimeType, type, null, emailAddress, null, isPrimary);
            }
            if(!contact.contains(field)) {
                contact.add(field);
            }
        }
    }

    private void handleWebField(AddressBookContact contact, Cursor c, String mimeType) {
        String webAddress = getString(c, ContactsContract.CommonDataKinds.Website.DATA);
        int type = c.getInt(c.getColumnIndex(Email.TYPE));
        if(webAddress != null && webAddress.length() > 0) {
            AddressBookField field = null;
            if(type == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
                String label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
                // Website fields are always created with the primary flag false.
                field = new AddressBookField(mimeType, type, null, webAddress, label, false);
            } else {
                field = new AddressBookField(mimeType, type, null, webAddress, null, false);
            }
            if(!contact.contains(field)) {
                contact.add(field);
            }
        }
    }

    /**
     * Reads the column as text and parses it; a null or non-numeric value makes Long.parseLong
     * throw, and defValue is returned.
     */
    private long getLong(Cursor cursor, String column, long defValue) {
        String val = cursor.getString(cursor.getColumnIndex(column));
        try {
            defValue = Long.parseLong(val);
        } catch(NumberFormatException e) {}
        return defValue;
    }

    /**
     * Same as getLong for int columns; e.g. text "12" gives 12, text "x" gives defValue.
     */
    private int getInt(Cursor cursor, String column, int defValue) {
        String val = cursor.getString(cursor.getColumnIndex(column));
        try {
            defValue = Integer.parseInt(val);
        } catch(NumberFormatException e) {}
        return defValue;
    }

    private String getString(Cursor cursor, String column) {
        String val = cursor.getString(cursor.getColumnIndex(column));
        // Empty text becomes null so callers test for null only; "" gives null, "Ann" stays "Ann".
        if (val != null && val.length() == 0) {
            val = null;
        }
        
        return val;
    }

    /**
     * Normalize the mobile number.
     *
     * @param mobileNumber Number to be normalized.
     * @param pnu Phone number util to be used for parsing.
     * @param regionCode Region code to be used for normalizing the number (if the number does not contain country code).
     * @return Normalized mobile number.
     */
    private String normalizeNumber(String mobileNumber, PhoneNumberUtil pnu, String regionCode) {
        String s = null;
        // Use the phone number util to normalize the number
        if (mobileNumber != null && regionCode != null) {
            try {
                // The region applies only to numbers without a country code; for example "(555)
                // 123-4567" with region "US" formats to "+15551234567", while a number starting
                // with + keeps its own country.
                PhoneNumber pn = pnu.parse(mobileNumber, regionCode);
                s = pnu.format(pn, PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
            }
        }
        return s;
    }

    /**
     * Extract region code from sample number.
     *
     * @param pnu PhoneNumberUtil object used for parsing.
     * @param referenceNumber Mobile number which region code should be extracted.
     * @return The extracted region code as a string or null if not successful.
     */
    private String getRegionCode(PhoneNumberUtil pnu , String referenceNumber) {
        String s = null;
        if (referenceNumber != null && referenceNumber.length() != 0) {
            try {
                // With a null default region, parsing succeeds only for numbers in international
                // form starting with +; otherwise the exception leaves the result null.
                PhoneNumber pn = pnu.parse(referenceNumber, null);
                s = pnu.getRegionCodeForNumber(pn);
            } catch (NumberParseException e) {
            }
        }
        return s;
    }
}
