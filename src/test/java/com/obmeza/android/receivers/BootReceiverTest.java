package com.obmeza.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.TalnoRioTestSupport;
import com.obmeza.android.activity.MessagePopupActivity;
import com.obmeza.android.services.RequestQueueService;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.interfaces.IConversation;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootStartsTheQueueServiceWhichSchedulesItsPolls() {
		TalnoRioApplication app = (TalnoRioApplication) RuntimeEnvironment.getApplication();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RequestQueueService.class.getName(), started.getComponent().getClassName());
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

		Robolectric.buildService(RequestQueueService.class, started).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertTrue(shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("RequestQueueService.POLL"));
	}

	@Test
	public void bootWithSavedCredentialsSignsInSoTheRefreshBringsNewMessages() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		s.app.setCredentials(s.phone, "pw-Tess", 1);
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation conv = ann.createConversation(Collections.singletonList(me), null, null, "hi", null, null, null, 0, null);
		s.app.getConversationCacheManager().addConversation(conv); // cached before the reboot
		Thread.sleep(5);
		ann.sendGroupTextMessage(conv.getId(), "are you there?", null, null, null, null, 0);

		s.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TalnoRioTestSupport.waitFor(() -> s.app.getRequestQueueService() != null);
		s.queue.onStartCommand(s.alarm(".REFRESH"), 0, 3);
		TalnoRioTestSupport.waitFor(() -> shadowOf(s.app).peekNextStartedActivity() != null);

		Intent popup = shadowOf(s.app).getNextStartedActivity();
		assertEquals(MessagePopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals("are you there?", popup.getStringExtra(Message.EXTRA_MESSAGE));
	}
}
