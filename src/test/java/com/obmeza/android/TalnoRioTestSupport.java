package com.obmeza.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.obmeza.android.activity.ApplicationStartup;
import com.obmeza.android.activity.ConversationListActivity;
import com.obmeza.android.activity.GroupTextMessageListActivity;
import com.obmeza.android.services.LocationAndPlaceLocalService;
import com.obmeza.android.services.RequestQueueService;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.utils.TalnoRioUtils;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.TalnoRioServer;

/**
 * Signs a user of the TalnoRio stand-in in through the launcher, with the app's services bound as
 * Android binds them, and drives the request queue's poll alarm.
 */
public class TalnoRioTestSupport {

	private static int sNextPhone = (int) (System.nanoTime() % 9000);

	public final TalnoRioServer server = startServer();
	public final TalnoRioApplication app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
	public final RequestQueueService queue;
	public String phone;
	public String userId;
	private String name;

	public TalnoRioTestSupport() {
		queue = Robolectric.buildService(RequestQueueService.class).create().get();
		LocationAndPlaceLocalService location = Robolectric.buildService(LocationAndPlaceLocalService.class).create().get();
		Intent queueIntent = new Intent(app, RequestQueueService.class);
		Intent locationIntent = new Intent(app, LocationAndPlaceLocalService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(queueIntent,
				queueIntent.getComponent(), queue.onBind(queueIntent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(locationIntent,
				locationIntent.getComponent(), location.onBind(locationIntent));
	}

	/** Starts the stand-in, waiting (at most 2 min) while another build's tests hold its port. */
	private static TalnoRioServer startServer() {
		for (int i = 0; ; i++) {
			try {
				return TalnoRioServer.start();
			} catch (IllegalStateException busy) {
				if (i == 240) {
					throw busy;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					throw busy;
				}
			}
		}
	}

	/** A new account on the stand-in; returns its phone. */
	public synchronized String newAccount(String name) {
		String p = "+1415556" + String.format("%04d", sNextPhone++ % 10000);
		server.addAccount(p, null, name, "pw-" + name);
		return p;
	}

	/** The stand-in client of another person, signed in. */
	public TalnoRio client(String phone, String name) {
		TalnoRio other = new TalnoRio(app);
		other.login(phone, "pw-" + name);
		return other;
	}

	/** Creates the device's user on the stand-in (not signed in yet). */
	public String account(String name) {
		this.name = name;
		phone = newAccount(name);
		userId = server.idOf(phone);
		return userId;
	}

	/**
	 * Saves the account as the device's login and starts the launcher, which signs in and opens
	 * the home screen (the conversation list once the welcome was shown); returns the home
	 * screen's intent once the conversation sync ended.
	 */
	public Intent goHome(boolean welcomeShown) throws Exception {
		return goHome(welcomeShown, false);
	}

	/** As goHome(welcomeShown); with askSmsImport the launcher asks for SMS import and the user agrees. */
	public Intent goHome(boolean welcomeShown, boolean askSmsImport) throws Exception {
		if (phone == null) {
			account("Tess");
		}
		app.setCredentials(phone, "pw-" + name, 1);
		if (welcomeShown) {
			app.getSettingsHelper().setCurrentUserKey(userId);
			app.getSettingsHelper().setWelcomeScreenShown(true);
		}
		if (!askSmsImport) {
			TalnoRioUtils.setSMSImportDialogShown(app);
		}
		ApplicationStartup startup = Robolectric.buildActivity(ApplicationStartup.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		if (askSmsImport) {
			ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		}
		final Activity launcher = startup;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(launcher).peekNextStartedActivity() != null;
			}
		});
		Intent home = shadowOf(startup).getNextStartedActivity();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !app.getConversationManager().isSyncOngoing() && app.getRequestQueueService() != null;
			}
		});
		return home;
	}

	/** Starts the home screen (the conversation list) and opens the given conversation from it. */
	public GroupTextMessageListActivity openConversation(final String conversationId) throws Exception {
		final ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class, goHome(true)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(list, conversationId) >= 0;
			}
		});
		shadowOf(list.getListView()).performItemClick(row(list, conversationId));
		Intent open = shadowOf(list).getNextStartedActivity();
		assertNotNull(open);
		final GroupTextMessageListActivity chat = Robolectric.buildActivity(GroupTextMessageListActivity.class, open).setup().get();
		// the screen sets up its views once the conversation's details are loaded
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.findViewById(R.id.conversation_attach).hasOnClickListeners();
			}
		});
		return chat;
	}

	private static int row(ConversationListActivity list, String conversationId) {
		ListAdapter rows = list.getListView().getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			Object item = rows.getItem(i);
			if (item instanceof IConversation && conversationId.equals(((IConversation) item).getId())) {
				return i;
			}
		}
		return -1;
	}

	/** Fires the request queue's poll alarm until the queue is empty. */
	public void runQueue() throws Exception {
		idle();
		for (int round = 0; round < 20 && app.getModel().getRequestQueue().getQueueSize() > 0; round++) {
			Intent poll = alarm(".POLL");
			queue.onStartCommand(poll, 0, 1);
			Thread.sleep(100);
			idle();
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getModel().getRequestQueue().getQueueSize() == 0;
			}
		});
	}

	/** The intent of the request queue's scheduled alarm whose action ends so. */
	public Intent alarm(final String actionEnd) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return findAlarm(actionEnd) != null;
			}
		});
		return findAlarm(actionEnd);
	}

	private Intent findAlarm(String actionEnd) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Intent found = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			if (i.getAction() != null && i.getAction().endsWith(actionEnd)) {
				found = i;
			}
		}
		return found;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, at most 30 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("condition not reached in 30 s", condition.call());
	}
}
