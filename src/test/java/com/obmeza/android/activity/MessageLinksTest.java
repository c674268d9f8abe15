package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Photos, places and magic words of a conversation's messages, tapped in the conversation. */
@RunWith(RobolectricTestRunner.class)
public class MessageLinksTest {

	/** The view of the conversation's last row (in its shown bubble; the row itself for id 0), once it takes taps. */
	static View lastRow(ListView messages, int viewId) throws Exception {
		TalnoRioTestSupport.waitFor(() -> {
			MessageActionsTest.laidOut(messages);
			View row = messages.getChildAt(messages.getChildCount() - 1);
			return row != null && view(row, viewId).hasOnClickListeners();
		});
		return view(messages.getChildAt(messages.getChildCount() - 1), viewId);
	}

	private static View view(View row, int viewId) {
		View bubble = row.findViewById(R.id.left_view).getVisibility() == View.VISIBLE ? row.findViewById(R.id.left_view) : row.findViewById(R.id.right_view);
		return viewId == 0 ? row : bubble.findViewById(viewId);
	}

	@Test
	public void tapAPhotoToViewIt() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation conv = ann.createConversation(Collections.singletonList(me), null, null, "look", null, null, null, 0, null);
		File photo = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		out.close();
		IMessage sent = ann.sendGroupTextMessage(conv.getId(), "the view", null, photo.getPath(), "image/jpeg", null, 0);
		GroupTextMessageListActivity chat = s.openConversation(conv.getId());

		lastRow(chat.getListView(), R.id.conversation_list_item_image).performClick();
		Intent next = shadowOf(chat).getNextStartedActivity();
		ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, next).setup().get();
		WebView page = (WebView) viewer.findViewById(R.id.photo_view);
		assertEquals(sent.getAttachment().getUrl(), shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void tapAPlaceToOpenItsVenue() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation conv = ann.createConversation(Collections.singletonList(me), null, null, "meet here", "p4", null, null, 0, null);
		GroupTextMessageListActivity chat = s.openConversation(conv.getId());

		lastRow(chat.getListView(), R.id.place).performClick();
		Intent next = shadowOf(chat).getNextStartedActivity();
		VenueTabActivity venue = Robolectric.buildActivity(VenueTabActivity.class, next).setup().get();
		TextView name = (TextView) venue.findViewById(R.id.placeName);
		TalnoRioTestSupport.waitFor(() -> "Ferry Building".equals(name.getText().toString()));
		assertEquals("Ferry Building", venue.getTitle().toString());
	}

	@Test
	public void aLinkWithADigitAfterItsSlashesShowsAsSent() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation conv = ann.createConversation(Collections.singletonList(me), null, null, "http://10.0.2.2/menu", null, null, null, 0, null);
		ListView messages = s.openConversation(conv.getId()).getListView();

		lastRow(messages, R.id.conversation_list_avatar);
		TextView body = (TextView) view(messages.getChildAt(messages.getChildCount() - 1), R.id.conversation_list_item_body_text);
		assertEquals("http://10.0.2.2/menu", body.getText().toString());
	}

	/** Opens the conversation and taps its last message, which names a magic word. */
	static GenericWebViewActivity openMagicWord(TalnoRioTestSupport s, IConversation conv) throws Exception {
		GroupTextMessageListActivity chat = s.openConversation(conv.getId());
		ListView messages = chat.getListView();
		TalnoRioTestSupport.waitFor(() -> {
			ListAdapter rows = messages.getAdapter();
			IMessage last = (IMessage) rows.getItem(rows.getCount() - 1);
			return s.app.getModel().getMessages().getMagicUrl(last.getId()) != null;
		});
		ListAdapter rows = messages.getAdapter();
		((BaseAdapter) (rows instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) rows).getWrappedAdapter() : rows)).notifyDataSetChanged();
		lastRow(messages, 0).performClick();
		Intent next = shadowOf(chat).getNextStartedActivity();
		return Robolectric.buildActivity(GenericWebViewActivity.class, next).setup().get();
	}

	@Test
	public void tapAMagicWordToOpenItsPage() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		TalnoRio ann = s.client(s.newAccount("Ann"), "Ann");
		IConversation conv = ann.createConversation(Collections.singletonList(me), null, null, "pizza tonight?", null, null, null, 0, null);

		GenericWebViewActivity page = openMagicWord(s, conv);
		WebView web = (WebView) page.findViewById(R.id.generic_web);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith(String.format(Config.getRender(), Config.getMwBaseUrl() + "page?word=pizza")));
	}

	@Test
	public void tapAPersonLinkWithMagicWordsOff() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		String annPhone = s.newAccount("Ann");
		IConversation conv = s.client(annPhone, "Ann").createConversation(Collections.singletonList(me), null, null, "movie?", null, null, null, 0, null);
		GenericWebViewActivity page = openMagicWord(s, conv);

		// the user's profile turns magic words off (GetMeBackgroundTask) while the page is open
		Config.setMagicWordsEnabled(false);
		try {
			WebView web = (WebView) page.findViewById(R.id.generic_web);
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "bk:///people/" + s.server.idOf(annPhone)));
		} finally {
			Config.setMagicWordsEnabled(true);
		}
		Intent next = shadowOf(page).getNextStartedActivity();
		PersonTabActivity person = Robolectric.buildActivity(PersonTabActivity.class, next).setup().get();
		TalnoRioTestSupport.waitFor(() -> "Ann".equals(String.valueOf(person.getTitle())));
		// Robolectric's tab host keeps each tab's intent without starting it: the info tab is started here
		String info = person.getString(R.string.person_info_title);
		assertEquals(info, person.getTabHost().getCurrentTabTag());
		Intent infoIntent = shadowOf(shadowOf(person.getTabHost()).getSpecByTag(info)).getContentAsIntent();
		PersonInfoActivity infoTab = Robolectric.buildActivity(PersonInfoActivity.class, infoIntent).setup().get();
		assertEquals(s.server.idOf(annPhone), infoTab.personid);
	}
}
