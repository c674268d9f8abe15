package com.obmeza.android.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsMessage;

import com.obmeza.android.TalnoRioApplication;
import com.talnorio.api.utils.TalnoRioUtils;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Waits (at most 10 s) for what screens do on background threads and the main looper. */
final class Screens {

	private Screens() {
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in with saved e-mail credentials through the launcher; returns the home screen it opens. */
	static Intent signedIn(TalnoRioApplication app, String email, String password) throws Exception {
		app.setCredentials(email, password, 2);
		TalnoRioUtils.setSMSImportDialogShown(app);
		return next(Robolectric.buildActivity(ApplicationStartup.class, new Intent(Intent.ACTION_MAIN)).setup().get());
	}

	/** The broadcast Android sends when a text message arrives. */
	static Intent sms(String from, String body) {
		byte[] message = SmsMessage.getSubmitPdu(null, from, body, false).encodedMessage;
		byte[] pdu = new byte[message.length + 1]; // no service centre address
		System.arraycopy(message, 0, pdu, 1, message.length);
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu });
	}

	/** The next screen the activity starts. */
	static Intent next(final Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}
}
