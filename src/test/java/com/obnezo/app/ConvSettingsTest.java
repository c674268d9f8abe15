package com.obnezo.app;

import static com.obnezo.app.ChatTestSupport.*;
import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.webkit.MimeTypeMap;

import com.obnezo.sdk.SdkTestSupport;
import com.obnezo.sdk.app.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.IdtmServer;

/** Settings of a group, opened with the chat's Settings button: rename, new avatar, add a member, leave. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTestSupport.MainThreadResultReceiver.class)
public class ConvSettingsTest {
    private static final String DAVE = "+31688888881";
    private IdtmServer server;
    private String cid;

    @Before
    public void setUp() throws Exception {
        server = loggedIn();
        server.addAccount(DAVE, "dave-pass", "Dave", "Dean");
        server.addAccount("+31688888882", "eve-pass", "Eve", "Evans");
        cid = server.startConversation(DAVE, "Trip", SdkTestSupport.ME, "+31688888882").id;
        SdkTestSupport.deliverPushes(server, SdkTestSupport.ME);
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void renameTheGroup() {
        ConvSettingsActivity settings = openSettings();
        click(settings, R.id.button_action); // Rename
        type(settings, R.id.topic, "Trip to Rome");
        click(settings, R.id.button_action); // Save
        assertTrue(SdkTestSupport.await(() -> "Trip to Rome".equals(server.conversation(cid).topic)));
        assertTrue(SdkTestSupport.await(() -> "Trip to Rome".equals(String.valueOf(settings.getSupportActionBar().getTitle()))));
    }

    @Test
    public void newAvatarFromTheGallery() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        ConvSettingsActivity settings = openSettings();
        click(settings, R.id.top_avatar_layout);
        pickListDialogItem(settings, settings.getString(R.string.app_dialog_item_from_gallery));
        Intent mediaIntent = next(settings);
        MediaHandlerActivity media = launch(MediaHandlerActivity.class, mediaIntent);

        Intent pick = next(media);
        File picture = new File(SdkTestSupport.app().getCacheDir(), "group.jpg");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(media).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        controller(settings).pause();
        shadowOf(settings).receiveResult(mediaIntent, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
        controller(settings).resume();
        assertTrue(SdkTestSupport.await(() -> server.conversation(cid).avatarUrl != null));
    }

    @Test
    public void addAMemberFromTheAddressBook() {
        ConvSettingsActivity settings = openSettings();
        click(settings, R.id.addnew_field);
        Intent selectIntent = next(settings);
        SelectContactsActivity select = launch(SelectContactsActivity.class, selectIntent);
        ListFragment contacts = (ListFragment) select.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(SdkTestSupport.await(() -> contacts.getListAdapter() != null && contacts.getListAdapter().getCount() > 0));
        clickRow(contacts.getListView(), "Bob Brown");
        click(select, R.id.button_action);

        Intent addIntent = next(select);
        AddContactsActivity add = launch(AddContactsActivity.class, addIntent);
        assertTrue(SdkTestSupport.await(add::isFinishing));
        assertTrue(server.conversation(cid).members.contains(server.findAccount(FRIEND).id));
        returnResult(select, addIntent, add);
        controller(settings).pause();
        returnResult(settings, selectIntent, select);
        controller(settings).resume();
        assertTrue(SdkTestSupport.await(() -> texts(settings).contains("Bob Brown")));
    }

    @Test
    public void leaveTheGroup() {
        ConvSettingsActivity settings = openSettings();
        click(settings, R.id.button_leave);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        String me = server.findAccount(SdkTestSupport.ME).id;
        assertTrue(SdkTestSupport.await(() -> !server.conversation(cid).members.contains(me)));
        // gone from the phone too (the screen then goes up to MainActivity, which Robolectric does not follow)
        assertTrue(SdkTestSupport.await(() -> AppManager.getConversationManager().getConversation(cid, true) == null));
    }

    private ConvSettingsActivity openSettings() {
        ChatActivity chat = openChat(cid);
        click(chat, R.id.button_action); // Settings
        ConvSettingsActivity settings = follow(chat, ConvSettingsActivity.class);
        assertTrue(SdkTestSupport.await(() -> texts(settings).contains("Dave Dean")));
        return settings;
    }
}
