package com.obmeza.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.services.RequestQueueService;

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
		assertEquals("com.brightkite.android.services.RequestQueueService.POLL",
				shadowOf(alarm.operation).getSavedIntent().getAction());
	}
}
