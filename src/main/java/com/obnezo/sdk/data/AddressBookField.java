/*
 * Holds one typed value of an address book contact, keyed by a mime type string, and answers type
 * and phone-number queries about it. Each query method compares mimeType with the Contacts phone
 * item type, so only phone fields can report a normalized number or match a partial number.
 */
package com.obnezo.sdk.data;

import android.provider.ContactsContract;

public final class AddressBookField {
    /**
     * Field mime type
     */
    public String mimeType;
    
    /**
     * Field type
     */
    public int type;
    
    /**
     * Main field value
     */
    public String value1;

    /**
     * Second field value
     */
    public String value2;


    /**
     * Field label
     */
    public String label;
    
    /**
     * Field primary flag
     */
    public boolean isPrimary;
    
    public AddressBookField(String mimeType, int type, String value1, String value2, String label, boolean isPrimary) {
        this.mimeType = mimeType;
        this.type = type;
        this.value1 = value1;
        this.value2 = value2;
        this.isPrimary = isPrimary;
        this.label = label;
    }
    
    /**
     * Calls equals on this field's mimeType, so a field built with a null mimeType throws on any
     * query.
     */
    public boolean isOfType(String mimeType) {
        return this.mimeType.equals(mimeType);
    }

    /**
     * True only for a phone field whose value2 is non-null and non-empty; a phone field with
     * value2 "" returns false.
     */
    public boolean hasNormalizedNumber() {
        return isOfType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) && !(value2 == null || value2.length() <= 0);
    }
    
    /**
     * Case-sensitive substring match against value1 first, then value2 when set; value1 is read
     * without a null check, so phone fields need a non-null value1. For value1 "0712345" and input
     * "123" it returns true.
     */
    public boolean checkPartialNumber(String partialNumber) {
        return isOfType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) && 
                (value1.indexOf(partialNumber) != -1 || 
                 (value2 != null && value2.indexOf(partialNumber) != -1));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("AddressBookField[mimeType="); //$NON-NLS-1$
        s.append(mimeType);
        s.append(", type="); //$NON-NLS-1$
        s.append(type);
        s.append(", value1="); //$NON-NLS-1$
        s.append(value1);
        s.append(", value2="); //$NON-NLS-1$
        s.append(value2);
        s.append(", label="); //$NON-NLS-1$
        s.append(label);
        s.append(", primary="); //$NON-NLS-1$
        s.append(isPrimary);
        s.append("]"); //$NON-NLS-1$

        return s.toString();
    }
}
