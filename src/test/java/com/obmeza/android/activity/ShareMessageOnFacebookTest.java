package com.obmeza.android.activity;

import static com.obmeza.android.activity.FacebookTestHelper.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;
import com.talnorio.api.resources.interfaces.IConversation;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class ShareMessageOnFacebookTest {

	@Test
	public void shareSignsInToFacebookAndSharesTheMessage() throws Exception {
		TalnoRioApplication app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		FacebookTestHelper.signInAnn(app);
		final TalnoRioServer server = TalnoRioServer.start();
		IConversation conv = app.getTalnoRioService().createConversation(
				Collections.singletonList(server.idOf("+14155550102")), null, null, "Lunch at noon?", null, null, null, 0, null);
		app.getModel().getConversations().insert(conv);
		final String messageId = conv.getLastMessage().getId();

		Intent share = new Intent(app, ShareMessageOnFacebook.class).putExtra(ShareMessageOnFacebook.MESSAGE_ID_EXTRA, messageId);
		final ShareMessageOnFacebook screen = Robolectric.buildActivity(ShareMessageOnFacebook.class, share).setup().get();
		assertEquals("Lunch at noon?", ((EditText) screen.findViewById(R.id.message_body)).getText().toString());
		screen.findViewById(R.id.share_message).performClick();

		waitFor(() -> screen.isFinishing());
		assertEquals(true, server.log().contains("TalnoRio stand-in: message " + messageId + " shared on facebook"));
	}
}
