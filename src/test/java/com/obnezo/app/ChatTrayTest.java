package com.obnezo.app;

import static com.obnezo.app.ChatTestSupport.*;
import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.obnezo.sdk.SdkTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.IdtmServer;

/** Emoji picker and sticker picker, opened from the chat's buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTestSupport.MainThreadResultReceiver.class)
public class ChatTrayTest {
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
    public void emojiIsInsertedIntoTheText() {
        ChatActivity chat = openChat(cid);
        EditText text = (EditText) chat.findViewById(R.id.text);
        text.setText("Great ");
        text.setSelection(6);
        click(chat, R.id.button_emoji);

        GridView grid = currentGrid(chat, R.id.emoji_gridview);
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.findViewById(R.id.emoji_icon).performClick();
        String emoji = ((com.obnezo.app.emojis.EmojiItem) grid.getAdapter().getItem(0)).getValue();
        assertEquals("Great " + emoji, text.getText().toString());

        click(chat, R.id.button_send);
        assertTrue(SdkTestSupport.await(() -> lastMessage().optString("body").equals("Great " + emoji)));
    }

    @Test
    public void stickerIsSent() {
        ChatActivity chat = openChat(cid);
        click(chat, R.id.attachment_stickers);

        GridView grid = currentGrid(chat, R.id.sticker_gridview);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.sticker_icon).performClick();
        assertTrue(SdkTestSupport.await(() -> lastMessage().has("attachment")));
        JSONObject att = lastMessage().optJSONObject("attachment");
        assertTrue(att.toString(), att.optString("content_type").startsWith("image/"));
        assertTrue(SdkTestSupport.await(() -> bodies(chat).size() == 2)); // "conversation created" and the sticker
    }

    /** The grid of the page the tray's pager shows. */
    private static GridView currentGrid(ChatActivity chat, int gridId) {
        View tray = fragment(chat).getView().findViewById(R.id.fragment_container);
        ViewPager pager = (ViewPager) all(tray, R.id.viewpager, new ArrayList<View>()).get(0);
        List<View> grids = all(pager, gridId, new ArrayList<View>());
        for (View g : grids) {
            if (((GridView) g).getAdapter().getCount() > 0) {
                return (GridView) g;
            }
        }
        throw new AssertionError("no page with items");
    }

    private JSONObject lastMessage() {
        List<JSONObject> m = server.conversation(cid).messages;
        return m.isEmpty() ? new JSONObject() : m.get(m.size() - 1);
    }
}
