package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.backgroundTasks.RefreshConversationListBackgroundTask;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.resources.interfaces.IConversation;

import java.util.Collections;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

	private TalnoRioServer server;
	private TalnoRioApplication app;
	private String id;
	private ActivityController<PrefsActivity> screen;
	private PrefsActivity prefs;

	@Before
	public void setUp() throws Exception {
		server = TalnoRioServer.start();
		app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		String email = "fay" + System.nanoTime() + "@example.com";
		id = server.addAccount(null, email, "Fay", "secret6");
		Screens.signedIn(app, email, "secret6");
		screen = Robolectric.buildActivity(PrefsActivity.class).setup();
		prefs = screen.get();
	}

	@Test
	public void changeFullName() throws Exception {
		Preference name = prefs.findPreference("my_profile_full_name");
		name.getOnPreferenceChangeListener().onPreferenceChange(name, "Fay Renamed");

		Screens.waitFor(() -> "Fay Renamed".equals(server.personJson(id).getString("name")));
		assertEquals("Fay Renamed", server.personJson(id).getString("name"));
		Screens.waitFor(() -> "Fay Renamed".equals(String.valueOf(name.getSummary())));
		assertEquals("Fay Renamed", String.valueOf(name.getSummary()));
		assertEquals("Fay Renamed", app.getSignedInUser().getDisplayName());
	}

	@Test
	public void notificationsOffShowNoneForANewMessage() throws Exception {
		TalnoRio ben = new TalnoRio(app);
		ben.login("+14155550102", "secret2");
		IConversation conv = ben.createConversation(Collections.singletonList(id), null, null, "hi", null, null, null, 0, null);
		app.getConversationManager().syncConversationList(null);
		Screens.waitFor(() -> !app.getConversationManager().isSyncOngoing());
		Preference notifications = prefs.findPreference("notifications_enabled");
		notifications.getOnPreferenceChangeListener().onPreferenceChange(notifications, false);
		screen.pause().stop();

		Thread.sleep(5);
		ben.sendGroupTextMessage(conv.getId(), "are you there?", null, null, null, null, 0);
		new RefreshConversationListBackgroundTask(app).execute((Void) null).get();
		assertEquals(1, app.getModel().getConversations().getUnreadConversationCount());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void deliverByTextMessage() throws Exception {
		Preference delivery = prefs.findPreference("delivery_options");
		delivery.getOnPreferenceClickListener().onPreferenceClick(delivery);
		Activity options = Robolectric.buildActivity(DeliveryOptions.class, Screens.next(prefs)).setup().get();
		options.findViewById(R.id.use_sms_always).performClick();
		options.findViewById(R.id.confirm).performClick();

		Screens.waitFor(() -> options.isFinishing());
		assertTrue(server.personJson(id).getString("notification_channels").contains("remotemessage"));
	}

	@Test
	public void changeAvatarFromTheGallery() throws Exception {
		Uri picked = Screens.pickedPhoto(prefs);
		Preference avatar = prefs.findPreference("my_profile_avatar");
		avatar.getOnPreferenceClickListener().onPreferenceClick(avatar);
		Intent pick = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		Screens.waitFor(() -> !server.personJson(id).isNull("avatar_url"));
		String url = server.personJson(id).getString("avatar_url");
		Screens.waitFor(() -> url.equals(app.getSignedInUser().getAvatarUrl()));
		assertEquals(url, app.getSignedInUser().getAvatarUrl());
	}

	@Test
	public void logoutOpensSignInAndTheLauncherOffersSignInAgain() throws Exception {
		prefs.logout();

		assertEquals(LoginActivity.class.getName(), Screens.next(prefs).getComponent().getClassName());
		assertNull(app.getStoredPassword());
		Activity startup = Robolectric.buildActivity(ApplicationStartup.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(LoginActivity.class.getName(), Screens.next(startup).getComponent().getClassName());
	}
}
