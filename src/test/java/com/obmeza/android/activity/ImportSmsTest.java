package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;

import com.obmeza.android.DeviceContent;
import com.obmeza.android.TalnoRioTestSupport;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
