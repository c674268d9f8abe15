package com.obnezo.app;

import static com.obnezo.app.ChatTestSupport.*;
import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obnezo.app.audio.AudioClipItem;
import com.obnezo.sdk.SdkTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import standin.IdtmServer;

/** Audio note: held record button, sent as audio/mp4, played from its bubble; a short press sends nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTestSupport.MainThreadResultReceiver.class)
public class AudioNoteTest {
    private IdtmServer server;
    private String cid;

    @Before
    public void setUp() throws Exception {
        server = loggedIn();
        cid = conversationWithBob(server, "Lunch");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void recordSendAndPlay() throws Exception {
        ChatActivity chat = openChat(cid);
        View record = chat.findViewById(R.id.button_record);
        View text = chat.findViewById(R.id.text);
        press(record, MotionEvent.ACTION_DOWN);
        assertEquals(View.GONE, text.getVisibility());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        recorded("AAC sound"); // what the microphone gave meanwhile
        press(record, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, text.getVisibility());

        assertTrue(SdkTestSupport.await(() -> lastMessage().has("attachment")));
        JSONObject att = lastMessage().getJSONObject("attachment");
        assertEquals("audio/mp4", att.getString("content_type"));
        assertEquals("AAC sound", new String(server.upload(att.getString("url")), "UTF-8"));

        // the note in the chat plays when tapped
        assertTrue(SdkTestSupport.await(() -> bodies(chat).size() == 2 && item(chat).message.attachment.url.startsWith("http")));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(chat).message.attachment.url),
                new ShadowMediaPlayer.MediaInfo(2500, 0));
        row(chat, 1).findViewById(R.id.audionote).performClick();
        assertTrue(SdkTestSupport.await(() -> item(chat).audioClipItem != null
                && item(chat).audioClipItem.state == AudioClipItem.STATE_PLAYING));
    }

    @Test
    public void shortPressSendsNothing() {
        ChatActivity chat = openChat(cid);
        View record = chat.findViewById(R.id.button_record);
        press(record, MotionEvent.ACTION_DOWN);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        press(record, MotionEvent.ACTION_UP);
        SdkTestSupport.await(() -> true);
        assertEquals(chat.getString(R.string.app_press_longer), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.conversation(cid).messages.size());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.text).getVisibility());
    }

    /** The recorder here writes no sound: writes it into the note being recorded. */
    private static void recorded(String sound) throws Exception {
        File[] notes = new File(Environment.getExternalStorageDirectory(), "Presto/Presto_Audios").listFiles();
        assertEquals(1, notes.length);
        try (FileOutputStream out = new FileOutputStream(notes[0])) {
            out.write(sound.getBytes("UTF-8"));
        }
    }

    private static void press(View v, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static ChatItem item(ChatActivity chat) {
        return ((ChatAdapter) fragment(chat).getListAdapter()).getItem(1);
    }

    private JSONObject lastMessage() {
        List<JSONObject> m = server.conversation(cid).messages;
        return m.isEmpty() ? new JSONObject() : m.get(m.size() - 1);
    }
}
