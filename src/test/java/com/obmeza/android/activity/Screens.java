package com.obmeza.android.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SmsMessage;

import com.obmeza.android.TalnoRioApplication;
import com.talnorio.api.utils.TalnoRioUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;

/** Waits (at most 30 s) for what screens do on background threads and the main looper. */
final class Screens {

	private Screens() {
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !done.call(); ) {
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

	/** A photo as a picker app hands it back for ACTION_GET_CONTENT: a content URI whose row names the file. */
	static Uri pickedPhoto(Activity activity) throws Exception {
		File photo = new File(activity.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri picked = Uri.parse("content://gallery.example/images/7");
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
			try {
				return new FileInputStream(photo);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		row.setResults(new Object[][] { { photo.getPath() } });
		shadowOf(activity.getContentResolver()).setCursor(picked, row);
		return picked;
	}

	/** The next screen the activity starts. */
	static Intent next(final Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}
}
