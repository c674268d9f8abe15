package com.obnezo.app;

import static com.obnezo.app.ChatTestSupport.*;
import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;

import com.obnezo.sdk.SdkTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.IdtmServer;

/** Chat job: texts sent and received in a conversation opened from the conversation list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTestSupport.MainThreadResultReceiver.class)
public class ChatMessagesTest {
    private IdtmServer server;
    private String cid;

    @Before
    public void setUp() throws Exception {
        server = loggedIn();
        cid = conversationWithBob(server, "Lunch");
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void sendAndReceiveText() throws Exception {
        ChatActivity chat = openChat(cid);
        assertEquals("Lunch", chat.getSupportActionBar().getTitle());

        type(chat, R.id.text, "  Noon at the station?  ");
        click(chat, R.id.button_send);
        assertTrue(SdkTestSupport.await(() -> lastBody().equals("Noon at the station?")));
        assertEquals("", ((android.widget.EditText) chat.findViewById(R.id.text)).getText().toString());

        server.postMessage(cid, FRIEND, "Fine, see you");
        SdkTestSupport.deliverPushes(server, SdkTestSupport.ME);
        assertTrue(SdkTestSupport.await(() -> bodies(chat).contains("Fine, see you")));
        assertTrue(bodies(chat).indexOf("Noon at the station?") < bodies(chat).indexOf("Fine, see you"));
    }

    @Test
    public void loadEarlierMessages() throws Exception {
        for (int i = 1; i <= 60; ++i) {
            Thread.sleep(2); // each its own time, as paging goes by time
            server.postMessage(cid, FRIEND, "message " + i);
        }
        SdkTestSupport.deliverPushes(server, SdkTestSupport.ME);
        ChatActivity chat = openChat(cid);
        assertTrue(SdkTestSupport.await(() -> bodies(chat).contains("message 60")));
        assertFalse(bodies(chat).contains("message 1"));

        scrollToTop(chat);
        // "message 1" can show before the "conversation created" line does: wait for all of them
        assertTrue(SdkTestSupport.await(() -> bodies(chat).size() == 61));
        assertTrue(bodies(chat).contains("message 1"));
    }

    @Test
    public void deleteOwnMessage() throws Exception {
        server.postMessage(cid, FRIEND, "Hi");
        SdkTestSupport.deliverPushes(server, SdkTestSupport.ME);
        ChatActivity chat = openChat(cid);
        type(chat, R.id.text, "Typo here");
        click(chat, R.id.button_send);
        // the row must hold the server's copy: the pending one the send stored first has an id the server doesn't know
        assertTrue(SdkTestSupport.await(() -> lastId().equals(shownId(chat, "Typo here"))));

        row(chat, indexOf(chat, "Typo here")).findViewById(R.id.text_layout).performLongClick();
        SdkTestSupport.await(() -> true);
        pickListDialogItem(chat, chat.getString(R.string.app_dialog_item_delete_message));
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(SdkTestSupport.await(() -> lastBody().equals("Hi")));
        assertTrue(SdkTestSupport.await(() -> !bodies(chat).contains("Typo here")));
        assertTrue(bodies(chat).contains("Hi"));
    }

    @Test
    public void magicWordInMessageOpensItsPage() throws Exception {
        server.postMessage(cid, FRIEND, "Pizza tonight?");
        SdkTestSupport.deliverPushes(server, SdkTestSupport.ME);
        ChatActivity chat = openChat(cid);
        assertTrue(SdkTestSupport.await(() -> indexOf(chat, "Pizza tonight?") >= 0));
        assertTrue(SdkTestSupport.await(() -> links(chat).length == 1));

        android.widget.TextView body = (android.widget.TextView) row(chat, indexOf(chat, "Pizza tonight?")).findViewById(R.id.body);
        android.text.Spanned text = (android.text.Spanned) body.getText();
        android.text.style.ClickableSpan link = links(chat)[0];
        assertEquals("Pizza", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(body);
        android.content.Intent web = next(chat);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith("http://127.0.0.1:18081/"));
        assertEquals("Lunch", web.getStringExtra("title"));
    }

    private static android.text.style.ClickableSpan[] links(ChatActivity chat) {
        CharSequence t = ((android.widget.TextView) row(chat, indexOf(chat, "Pizza tonight?")).findViewById(R.id.body)).getText();
        if (!(t instanceof android.text.Spanned)) {
            return new android.text.style.ClickableSpan[0];
        }
        android.text.style.ClickableSpan[] all = ((android.text.Spanned) t).getSpans(0, t.length(), android.text.style.ClickableSpan.class);
        java.util.List<android.text.style.ClickableSpan> mw = new java.util.ArrayList<>();
        for (android.text.style.ClickableSpan s : all) {
            if (!(s instanceof android.text.style.URLSpan)) {
                mw.add(s);
            }
        }
        return mw.toArray(new android.text.style.ClickableSpan[0]);
    }

    private String lastBody() {
        java.util.List<JSONObject> m = server.conversation(cid).messages;
        return m.isEmpty() ? "" : m.get(m.size() - 1).optString("body");
    }

    private String lastId() {
        java.util.List<JSONObject> m = server.conversation(cid).messages;
        return m.isEmpty() ? "" : m.get(m.size() - 1).optString("id");
    }

    /** The id of the message with this body as the chat holds it, or null. */
    private static String shownId(ChatActivity chat, String body) {
        int i = indexOf(chat, body);
        return i < 0 ? null : ((ChatAdapter) fragment(chat).getListAdapter()).getItem(i).message.id;
    }
}
