package com.obnezo.app;

import static com.obnezo.app.ChatTestSupport.*;
import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.obnezo.sdk.SdkTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.IdtmServer;

/** Photo, video and gallery attachments, from the chat's buttons through SendAttachmentActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTestSupport.MainThreadResultReceiver.class)
public class AttachmentTest {
    private IdtmServer server;
    private String cid;

    @Before
    public void setUp() throws Exception {
        server = loggedIn();
        cid = conversationWithBob(server, "Lunch");
        // the device: an SD card, a camera app, and the usual file types
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = "com.example.camera";
            ri.activityInfo.name = "Camera";
            shadowOf(SdkTestSupport.app().getPackageManager()).addResolveInfoForIntent(new Intent(action), ri);
        }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void photoFromTheCamera() throws Exception {
        SendAttachmentActivity send = open(R.id.attachment_camera);
        Intent camera = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(out.getPath()), "JPEG photo");

        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
        assertSent(send, "image/jpeg", "JPEG photo");
    }

    @Test
    public void photoSentWhileTheScreenIsAwayStillCloses() throws Exception {
        SendAttachmentActivity send = open(R.id.attachment_camera);
        Intent camera = shadowOf(send).getNextStartedActivityForResult().intent;
        write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "JPEG photo");

        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
        controller(send).pause();
        SdkTestSupport.idle();
        controller(send).resume();
        assertSent(send, "image/jpeg", "JPEG photo");
    }

    @Test
    public void videoFromTheCamera() throws Exception {
        SendAttachmentActivity send = open(R.id.attachment_video);
        Intent camera = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        File recorded = new File(SdkTestSupport.app().getCacheDir(), "VID_1.mp4");
        write(recorded, "MP4 video");

        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        assertSent(send, "video/mp4", "MP4 video");
    }

    @Test
    public void pictureFromTheGallery() throws Exception {
        SendAttachmentActivity send = open(R.id.attachment_gallery);
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        File picture = new File(SdkTestSupport.app().getCacheDir(), "holiday.jpg");
        write(picture, "JPEG gallery");

        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertSent(send, "image/jpeg", "JPEG gallery");
    }

    private SendAttachmentActivity open(int button) {
        ChatActivity chat = openChat(cid);
        click(chat, button);
        return follow(chat, SendAttachmentActivity.class);
    }

    private void assertSent(SendAttachmentActivity send, String type, String content) throws Exception {
        assertTrue(SdkTestSupport.await(() -> lastMessage().has("attachment")));
        JSONObject att = lastMessage().getJSONObject("attachment");
        assertEquals(type, att.getString("content_type"));
        byte[] uploaded = server.upload(att.getString("url"));
        if (type.startsWith("video/")) {
            assertEquals(content, new String(uploaded, "UTF-8"));
        } else {
            assertTrue(uploaded.length > 0); // the picture is sent scaled, as a new JPEG
        }
        assertTrue(SdkTestSupport.await(send::isFinishing));
    }

    private JSONObject lastMessage() {
        List<JSONObject> m = server.conversation(cid).messages;
        return m.isEmpty() ? new JSONObject() : m.get(m.size() - 1);
    }

    private static void write(File f, String content) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
    }
}
