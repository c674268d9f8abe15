package com.obnezo.app;

import static com.obnezo.app.ChatTestSupport.*;
import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.obnezo.app.util.TouchImageView;
import com.obnezo.sdk.SdkTestSupport;
import com.obnezo.sdk.app.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import standin.IdtmServer;

/** A picture and a video in the chat open in the image viewer and the video player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTestSupport.MainThreadResultReceiver.class)
public class ViewersTest {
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
    public void pictureOpensInTheImageViewer() throws Exception {
        File f = new File(SdkTestSupport.app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatActivity chat = sentInChat("image/png", f);
        row(chat, 1).findViewById(R.id.image).performClick();
        ImageActivity viewer = follow(chat, ImageActivity.class);
        assertEquals("Lunch", viewer.getSupportActionBar().getTitle());
        TouchImageView image = (TouchImageView) viewer.findViewById(R.id.imageview);
        assertTrue(SdkTestSupport.await(() -> viewer.findViewById(R.id.progressbar).getVisibility() == View.GONE));
        assertNotNull(image.getDrawable());
        assertEquals(1f, image.getCurrentZoom(), 0f);
    }

    @Test
    public void videoOpensInTheVideoPlayer() throws Exception {
        File f = new File(SdkTestSupport.app().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("MP4 video".getBytes("UTF-8"));
        }
        ChatActivity chat = sentInChat("video/mp4", f);
        String url = ((ChatAdapter) fragment(chat).getListAdapter()).getItem(1).message.attachment.url;
        row(chat, 1).findViewById(R.id.video).performClick();
        VideoActivity player = follow(chat, VideoActivity.class);
        assertEquals("Lunch", player.getSupportActionBar().getTitle());
        VideoView video = (VideoView) player.findViewById(R.id.video);
        assertEquals(url, shadowOf(video).getVideoURIString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.progressbar).getVisibility());
    }

    /** The chat after the file was sent in it (as the attachment screen sends it) and is on the server. */
    private ChatActivity sentInChat(String type, File f) {
        ChatActivity chat = openChat(cid);
        AppManager.getConversationManager().sendAttachment(cid, type, Uri.fromFile(f));
        assertTrue(SdkTestSupport.await(() -> bodies(chat).size() == 2
                && ((ChatAdapter) fragment(chat).getListAdapter()).getItem(1).message.attachment.url.startsWith("http")));
        return chat;
    }
}
