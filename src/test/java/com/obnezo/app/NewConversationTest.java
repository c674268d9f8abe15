package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static com.obnezo.sdk.SdkTestSupport.ME;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.ListFragment;

import com.obnezo.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class NewConversationTest {
    private IdtmServer server;

    @Before
    public void setUp() { server = loggedIn(); }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void newChatWithAFriendFromTheAddressBook() {
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.button_new_conversation);
        Intent selectIntent = next(main);
        SelectContactsActivity select = launch(SelectContactsActivity.class, selectIntent);

        ListFragment contacts = (ListFragment) select.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(SdkTestSupport.await(() -> contacts.getListAdapter() != null && contacts.getListAdapter().getCount() == 2));
        clickRow(contacts.getListView(), "Bob Brown");
        assertTrue(SdkTestSupport.await(() -> select.getString(R.string.app_contacts_selector_right, 1)
                .equals(((android.widget.TextView) select.findViewById(R.id.selector_right)).getText().toString())));
        click(select, R.id.button_action);

        Intent createIntent = next(select);
        CreateConversationActivity create = launch(CreateConversationActivity.class, createIntent);
        assertTrue(SdkTestSupport.await(create::isFinishing));
        returnResult(select, createIntent, create);
        returnResult(main, selectIntent, select);

        Intent chat = next(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        IdtmServer.Conversation c = server.conversation(chat.getStringExtra("conversationid"));
        assertTrue(c.members.contains(server.findAccount(FRIEND).id));
        assertTrue(c.members.contains(server.findAccount(ME).id));
    }
}
