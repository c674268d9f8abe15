package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.telephony.SmsManager;

import com.obnezo.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() { loggedIn(); }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void contactNoMessageReachesIsInvitedBySms() {
        MainActivity main = launch(MainActivity.class);
        ListFragment contacts = (ListFragment) main.getSupportFragmentManager().getFragments().get(1);
        assertTrue(SdkTestSupport.await(() -> contacts.getListAdapter() != null && contacts.getListAdapter().getCount() == 2));
        clickRow(contacts.getListView(), "Carl Clark");

        Intent intent = next(main);
        assertEquals("carl", intent.getStringExtra("lookupkey"));
        ContactActivity contact = launch(ContactActivity.class, intent);
        // no message reaches the number, so the contact is offered an invite instead of a chat
        assertTrue(SdkTestSupport.await(() -> contact.findViewById(R.id.button_invite).isShown()
                && !contact.findViewById(R.id.button_chat).isShown()));
        click(contact, R.id.button_invite);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("1212", Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().contains("Ann Smith"));
    }
}
