package com.obmeza.android.activity;

import static com.obmeza.android.TalnoRioTestSupport.waitFor;
import static com.obmeza.android.activity.FacebookTestHelper.ANN_FACEBOOK_ID;
import static com.obmeza.android.activity.FacebookTestHelper.BEN_FACEBOOK_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;
import com.talnorio.api.resources.Person;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class LinkFacebookAccountTest {

	@Test
	public void facebookAccountRowLinksTheAccountAndLoadsFacebookFriends() throws Exception {
		final TalnoRioApplication app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		final Person me = FacebookTestHelper.signInAnn(app);
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();

		Preference facebook = prefs.findPreference("facebook_account");
		facebook.getOnPreferenceClickListener().onPreferenceClick(facebook);

		waitFor(() -> app.getModel().getContacts().getByExternalUserId(BEN_FACEBOOK_ID) != null);
		JSONObject ext = TalnoRioServer.start().personJson(me.getId()).getJSONArray("external_ids").getJSONObject(0);
		assertEquals("facebook", ext.getString("service"));
		assertEquals(ANN_FACEBOOK_ID, ext.getString("userid"));
		assertEquals(prefs.getString(R.string.facebook_account_connected), facebook.getSummary().toString());
		assertEquals(app.getFacebookManager().getAccessToken(),
				app.getSharedPreferences(me.getId(), 0).getString("access_token", null));

		// The Facebook friends show on the contacts screen by their names.
		ListAdapter rows = Robolectric.buildActivity(ContactsListActivity.class).setup().get().getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			Cursor row = (Cursor) rows.getItem(i);
			names.add(row.getString(row.getColumnIndex("display_name")));
		}
		assertTrue(names.toString(), names.contains("Ben Sample"));
	}
}
