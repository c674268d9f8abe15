package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.obmeza.android.DeviceContent;
import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

	@Test
	public void composeWithAPlace() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation conv = ann.createConversation(Collections.singletonList(me), null, null, "where?", null, null, null, 0, null);
		GroupTextMessageListActivity chat = s.openConversation(conv.getId());

		chat.findViewById(R.id.conversation_attach).performClick();
		AlertDialog kinds = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(kinds).clickOnItem(3);
		Intent composeIntent = shadowOf(chat).getNextStartedActivity();
		PlacesTest.enableNetworkLocation(chat);
		ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, composeIntent).setup().get();

		Intent pickIntent = shadowOf(compose).getNextStartedActivity();
		PickAPlaceListActivity pick = Robolectric.buildActivity(PickAPlaceListActivity.class, pickIntent).setup().get();
		PlacesTest.reportLocation(pick);
		ListView rows = PlacesTest.places(pick);
		shadowOf(rows).performItemClick(1);
		shadowOf(compose).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// a second look at the places, cancelled, keeps the composer open
		compose.findViewById(R.id.place_bezel).performClick();
		shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(compose.isFinishing());

		compose.findViewById(R.id.composeview_send_button).performClick();
		shadowOf(chat).receiveResult(composeIntent, shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
		TalnoRioTestSupport.waitFor(() -> s.app.getModel().getRequestQueue().getQueueSize() > 0);
		s.runQueue();

		List<IMessage> messages = ann.getMessagesSince(conv.getId(), 0);
		IMessage last = messages.get(messages.size() - 1);
		assertEquals("Golden Gate Pizza", last.getPlace().getName());
	}

	@Test
	public void composeWithAPhotoFromTheCamera() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		DeviceContent.install(MediaStore.AUTHORITY);
		String me = s.account("Tess");
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation conv = ann.createConversation(Collections.singletonList(me), null, null, "show me", null, null, null, 0, null);
		GroupTextMessageListActivity chat = s.openConversation(conv.getId());

		chat.findViewById(R.id.conversation_attach).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent composeIntent = shadowOf(chat).getNextStartedActivity();
		ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, composeIntent).setup().get();

		// the camera app writes its picture where the composer asked
		Intent capture = shadowOf(compose).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		OutputStream out = s.app.getContentResolver().openOutputStream(output);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(compose).receiveResult(capture, Activity.RESULT_OK, null);
		TalnoRioTestSupport.waitFor(() -> compose.findViewById(R.id.composeview_send_button).isEnabled());

		compose.findViewById(R.id.composeview_send_button).performClick();
		shadowOf(chat).receiveResult(composeIntent, shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
		TalnoRioTestSupport.waitFor(() -> s.app.getModel().getRequestQueue().getQueueSize() > 0);
		s.runQueue();

		List<IMessage> messages = ann.getMessagesSince(conv.getId(), 0);
		IMessage last = messages.get(messages.size() - 1);
		assertEquals("image/jpeg", last.getAttachment().getType());
	}
}
