package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static com.obnezo.sdk.SdkTestSupport.ME;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.obnezo.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private IdtmServer server;
    private ProfileActivity profile;

    @Before
    public void setUp() {
        server = loggedIn();
        MainActivity main = launch(MainActivity.class);
        click(main.getSupportFragmentManager().getFragments().get(2).getView(), R.id.top_layout);
        profile = follow(main, ProfileActivity.class);
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void editName() {
        type(profile, R.id.firstname, "Anna");
        type(profile, R.id.lastname, "Smit");
        click(profile, R.id.button_action);
        assertTrue(SdkTestSupport.await(profile::isFinishing));
        assertEquals("Anna", server.findAccount(ME).firstName);
        assertEquals("Smit", server.findAccount(ME).lastName);
    }

    @Test
    public void newAvatarFromTheCamera() throws Exception {
        // the device has a camera app and storage
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        Shadows.shadowOf(profile.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        click(profile, R.id.top_avatar_layout);
        pickListDialogItem(profile, profile.getString(R.string.app_dialog_item_take_picture));
        Intent mediaIntent = next(profile);
        MediaHandlerActivity media = launch(MediaHandlerActivity.class, mediaIntent);

        Intent capture = next(media);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri picture = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", new File(picture.getPath()));
        Shadows.shadowOf(media).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("image/jpeg", Shadows.shadowOf(media).getResultIntent().getStringExtra("mimetype"));

        // back on the profile screen, the picture is uploaded
        controller(profile).pause();
        Shadows.shadowOf(profile).receiveResult(mediaIntent, Shadows.shadowOf(media).getResultCode(),
                Shadows.shadowOf(media).getResultIntent());
        controller(profile).resume();
        assertTrue(SdkTestSupport.await(() -> server.findAccount(ME).avatarUrl != null));
    }
}
