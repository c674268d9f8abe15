package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.obmeza.android.DeviceContent;
import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;

import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.interfaces.IMessage;

import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsIntentTest {

	@Test
	public void smsToIntentStartsAConversationWithThatPhone() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		String annPhone = s.newAccount("Ann");
		s.goHome(true);

		Intent smsto = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + annPhone));
		ResolveInfo handler = s.app.getPackageManager().resolveActivity(smsto, 0);
		assertEquals(NewConversationAddPeopleActivity.class.getName(), handler.activityInfo.name);
		NewConversationAddPeopleActivity add = Robolectric.buildActivity(NewConversationAddPeopleActivity.class, smsto).setup().get();
		s.runQueue();

		TalnoRioTestSupport.waitFor(() -> add.isFinishing());
		Intent open = shadowOf(add).getNextStartedActivity();
		assertEquals(GroupTextMessageListActivity.class.getName(), open.getComponent().getClassName());
		String convId = open.getStringExtra(Message.EXTRA_CONVERSATIONID);
		assertTrue(s.server.conversationsOf(s.server.idOf(annPhone)).contains(convId));
		assertTrue(s.server.conversationsOf(me).contains(convId));
	}

	@Test
	public void viewingAnSmsOpensAConversationWithItsSender() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		DeviceContent.install("sms");
		String me = s.account("Tess");
		String annPhone = s.newAccount("Ann");
		ContentValues sms = new ContentValues();
		sms.put("address", annPhone);
		sms.put("body", "call me");
		sms.put("date", System.currentTimeMillis());
		Uri row = s.app.getContentResolver().insert(Uri.parse("content://sms"), sms);
		// a later SMS from someone else: the viewed one is not the newest
		sms.put("address", "+14155550177");
		sms.put("date", System.currentTimeMillis() + 1000);
		s.app.getContentResolver().insert(Uri.parse("content://sms"), sms);
		s.goHome(true);

		Intent view = new Intent(Intent.ACTION_VIEW, row);
		GroupTextMessageListActivity chat = Robolectric.buildActivity(GroupTextMessageListActivity.class, view).setup().get();

		List<String> mine = s.server.conversationsOf(me);
		assertEquals(1, mine.size());
		assertTrue(s.server.conversationsOf(s.server.idOf(annPhone)).contains(mine.get(0)));
		assertFalse(chat.isFinishing());
	}

	@Test
	public void sharingAnImageStartsAConversationWithIt() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		DeviceContent.install(MediaStore.AUTHORITY);
		String me = s.account("Tess");
		String annPhone = s.newAccount("Ann");
		s.goHome(true);
		// a picture of the gallery
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri picture = s.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		OutputStream out = s.app.getContentResolver().openOutputStream(picture);
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture);
		assertEquals(NewConversationAddPeopleActivity.class.getName(),
				s.app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
		NewConversationAddPeopleActivity add = Robolectric.buildActivity(NewConversationAddPeopleActivity.class, share).setup().get();
		((TextView) add.findViewById(R.id.recipient_list)).setText(annPhone);
		add.findViewById(R.id.done_button).performClick();
		s.runQueue();

		TalnoRioTestSupport.waitFor(() -> add.isFinishing());
		String convId = shadowOf(add).getResultIntent().getStringExtra(Message.EXTRA_CONVERSATIONID);
		List<IMessage> messages = s.client(annPhone, "Ann").getMessagesSince(convId, 0);
		assertEquals("image/png", messages.get(messages.size() - 1).getAttachment().getType());
		assertTrue(s.server.conversationsOf(me).contains(convId));
	}
}
