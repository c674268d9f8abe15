package com.obnezo.sdk.util;

import android.net.Uri;

/**
 * Listener interface for changes in the address book.
 */
public interface AddressBookListener {
    void onAddressBookChanged(boolean selfChange, Uri uri);
}
