package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.Preference;

import com.obmeza.android.DeviceContent;
import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;
import com.talnorio.api.config.Config;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportSmsTest {

	static void sms(TalnoRioTestSupport s, String box, long thread, String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("thread_id", thread);
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("type", "inbox".equals(box) ? 1 : 2);
		s.app.getContentResolver().insert(Uri.parse("content://sms/" + box), v);
	}

	@Test
	public void approvedImportSendsTheInboxToTheServer() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		DeviceContent.install("sms", "mms");
		String me = s.account("Tess");
		String annPhone = s.newAccount("Ann");
		long now = System.currentTimeMillis();
		sms(s, "inbox", 7, annPhone, "lunch tomorrow?", now - 60000);
		sms(s, "sent", 7, annPhone, "sure, at noon", now - 30000);
		sms(s, "inbox", 8, "41414", "carrier notice", now - 20000);

		s.goHome(true, true);
		TalnoRioTestSupport.waitFor(() -> s.app.getModel().getRequestQueue().getQueueSize() > 0);
		s.runQueue();

		List<String> convs = s.server.conversationsOf(me);
		assertEquals(1, convs.size());
		assertEquals(new HashSet<String>(Arrays.asList("lunch tomorrow?", "sure, at noon")), new HashSet<String>(s.server.messages(convs.get(0))));
	}

	/** An MMS with a picture from the address in thread 7, sent at the given second. */
	static void mms(TalnoRioTestSupport s, String address, long dateSeconds) throws Exception {
		ContentValues v = new ContentValues();
		v.put("thread_id", 7);
		v.put("date", dateSeconds);
		long id = ContentUris.parseId(s.app.getContentResolver().insert(Uri.parse("content://mms/inbox"), v));
		v = new ContentValues();
		v.put("msg_id", String.valueOf(id));
		v.put("type", "137");
		v.put("address", address);
		s.app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), v);
		v = new ContentValues();
		v.put("mid", id);
		v.put("ct", "image/jpeg");
		v.putNull("text");
		Uri part = s.app.getContentResolver().insert(Uri.parse("content://mms/part"), v);
		OutputStream out = s.app.getContentResolver().openOutputStream(part);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void mmsThatFailedToUploadIsImportedByTheQueue() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		DeviceContent.install("sms", "mms");
		String me = s.account("Tess");
		String annPhone = s.newAccount("Ann");
		long now = System.currentTimeMillis() / 1000;
		mms(s, annPhone, now - 60);
		mms(s, annPhone, now - 30);
		ConversationListActivity home = Robolectric.buildActivity(ConversationListActivity.class, s.goHome(true)).setup().get();
		// Android starts the request queue the app asked for at sign-in: it polls its queue
		s.queue.onStartCommand(shadowOf(s.app).getNextStartedService(), 0, 1);
		shadowOf(home).clickMenuItem(R.id.menu_item_settings);
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

		// the server answers too late while the import runs: each MMS waits in the request queue
		int timeout = Config.TIMEOUT_MS;
		Config.TIMEOUT_MS = 300;
		s.server.setDelayMs(1500);
		try {
			Preference sync = prefs.findPreference("sync_sms");
			sync.getOnPreferenceClickListener().onPreferenceClick(sync);
			ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
			TalnoRioTestSupport.waitFor(() -> s.app.getModel().getRequestQueue().getQueueSize() == 2);
		} finally {
			s.server.setDelayMs(0);
			Config.TIMEOUT_MS = timeout;
		}
		s.runQueue();

		List<String> convs = s.server.conversationsOf(me);
		assertEquals(1, convs.size());
		assertEquals(2, s.server.messages(convs.get(0)).size());
	}
}
