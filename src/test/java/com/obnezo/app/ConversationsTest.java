package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static com.obnezo.sdk.SdkTestSupport.ME;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.ListView;

import com.obnezo.sdk.SdkTestSupport;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
    private IdtmServer server;
    private String groupId;
    private String chatId;

    @Before
    public void setUp() {
        server = loggedIn();
        IdtmServer.Account dave = server.addAccount("+31644444444", "dave-pass", "Dave", "Dean");
        Contact bob = new Contact(server.findAccount(FRIEND).id, "Bob", "Brown", FRIEND);
        ConversationManager cm = AppManager.getConversationManager();
        cm.addListener(SdkTestSupport.listener(ConversationListener.class));
        groupId = SdkTestSupport.result(cm.createConversation(new ArrayList<>(Arrays.asList(bob,
                new Contact(dave.id, "Dave", "Dean", dave.msisdn))), "Trip")).getString("result_conversationid");
        chatId = SdkTestSupport.result(cm.createConversation(new ArrayList<>(Arrays.asList(bob)), null))
                .getString("result_conversationid");
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void leaveTheGroupAndDeleteTheChat() {
        MainActivity main = launch(MainActivity.class);
        ConversationsFragment list = (ConversationsFragment) main.getSupportFragmentManager().getFragments().get(0);
        assertTrue(SdkTestSupport.await(() -> list.getListAdapter().getCount() == 2));

        longPress(list, groupId);
        pickListDialogItem(main, main.getString(R.string.app_dialog_item_leave));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        String me = server.findAccount(ME).id;
        assertTrue(SdkTestSupport.await(() -> !server.conversation(groupId).members.contains(me)));
        assertTrue(SdkTestSupport.await(() -> list.getListAdapter().getCount() == 1));

        longPress(list, chatId);
        pickListDialogItem(main, main.getString(R.string.app_dialog_item_delete));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SdkTestSupport.await(() -> server.conversationsOf(ME).isEmpty()));
        assertTrue(SdkTestSupport.await(() -> list.getListAdapter().getCount() == 0));
    }

    private static void longPress(ConversationsFragment list, String conversationId) {
        ListView lv = list.getListView();
        for (int i = 0; i < lv.getCount(); ++i) {
            if (((Conversation) lv.getItemAtPosition(i)).id.equals(conversationId)) {
                lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
                SdkTestSupport.await(() -> true);
                return;
            }
        }
        throw new AssertionError("not listed: " + conversationId);
    }
}
