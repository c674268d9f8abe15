package com.obmeza.android.activity;

import static com.obmeza.android.activity.FacebookTestHelper.ANN_FACEBOOK_ID;
import static com.obmeza.android.activity.FacebookTestHelper.waitFor;
import static org.junit.Assert.assertEquals;

import android.preference.Preference;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.FacebookGraphServer;

@RunWith(RobolectricTestRunner.class)
public class LikeOnFacebookTest {

	@Test
	public void likeRowSignsInToFacebookAndLikesTheApp() throws Exception {
		TalnoRioApplication app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		FacebookTestHelper.signInAnn(app);
		final PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();

		Preference like = prefs.findPreference("like_us_on_fb");
		like.getOnPreferenceClickListener().onPreferenceClick(like);

		waitFor(() -> prefs.getString(R.string.like_successful).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(true, FacebookGraphServer.start().likesOf(ANN_FACEBOOK_ID).contains("http://messaging.sample.example"));
	}
}
