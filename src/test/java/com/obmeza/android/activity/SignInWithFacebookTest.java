package com.obmeza.android.activity;

import static com.obmeza.android.TalnoRioTestSupport.waitFor;
import static com.obmeza.android.activity.FacebookTestHelper.ANN_FACEBOOK_ID;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;
import com.talnorio.api.resources.Person;
import com.talnorio.api.utils.TalnoRioUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FacebookGraphServer;

@RunWith(RobolectricTestRunner.class)
public class SignInWithFacebookTest {

	@Test
	public void facebookButtonSignsInTheLinkedAccount() throws Exception {
		final TalnoRioApplication app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		Person me = FacebookTestHelper.signInAnn(app);
		app.getTalnoRioService().setExternalId("facebook", FacebookGraphServer.start().issueToken(ANN_FACEBOOK_ID, "xmpp_login"));
		app.setCredentials(null, null, 0);
		app.setUser(null);
		TalnoRioUtils.setSMSImportDialogShown(app);

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.sign_in_fb_button).performClick();

		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(me.getId(), app.getSignedInUser().getId());
		assertEquals(3, app.getStoredCredentialType());
		assertEquals(app.getFacebookManager().getAccessToken(),
				app.getSharedPreferences(me.getId(), 0).getString("access_token", null));
	}
}
