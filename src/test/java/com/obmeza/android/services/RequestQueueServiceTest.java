package com.obmeza.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obmeza.android.TalnoRioApplication;
import com.talnorio.api.resources.Person;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueServiceTest {

	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The intent of the queue's poll alarm, once it is set. */
	private static Intent pollAlarm(TalnoRioApplication app) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if ("com.brightkite.android.services.RequestQueueService.POLL".equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void queuedMessageIsSentOnThePoll() throws Exception {
		final TalnoRioServer server = TalnoRioServer.start();
		final TalnoRioApplication app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		RequestQueueService service = Robolectric.buildService(RequestQueueService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RequestQueueService.class), service.onBind(new Intent()));

		String phone = "+1415" + (1000000 + System.nanoTime() % 9000000L);
		server.addAccount(phone, null, "Queue Tester", "secret9");
		Person me = (Person) app.getTalnoRioService().login(phone, "secret9");
		final String conversationId = app.getTalnoRioService().createConversation(
				Collections.singletonList(server.idOf("+14155550102")), null, null, "first", null, null, null, 0, null).getId();
		app.start(me);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(service, app.getRequestQueueService());

		service.addMessage(me, conversationId, "queued hello", null, null, false, 0, null, null);
		final Intent[] poll = new Intent[1];
		waitFor(() -> (poll[0] = pollAlarm(app)) != null);
		assertEquals(1, app.getModel().getRequestQueue().getQueueSize());

		service.onStartCommand(poll[0], 0, 2);
		waitFor(() -> app.getModel().getRequestQueue().getQueueSize() == 0);

		assertTrue(server.messages(conversationId).contains("queued hello"));
		assertEquals(0, app.getModel().getRequestQueue().getQueueSize());
	}
}
