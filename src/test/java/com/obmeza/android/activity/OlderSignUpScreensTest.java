package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class OlderSignUpScreensTest {

	private TalnoRioServer server;
	private TalnoRioApplication app;

	@Before
	public void setUp() throws Exception {
		server = TalnoRioServer.start();
		app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		// these screens served users of the older, device-id accounts
		String email = "old" + System.nanoTime() + "@example.com";
		server.addAccount(null, email, "Jo", "secret3");
		Screens.signedIn(app, email, "secret3");
	}

	@Test
	public void addPhoneAndPasswordSendsTheCodeAndOpensVerification() throws Exception {
		Activity add = Robolectric.buildActivity(SignupAddPhoneAndPasswordActivity.class,
				new Intent().putExtra(SignupAddPhoneAndPasswordActivity.NAME_EXTRA, "Ida")).setup().get();
		((EditText) add.findViewById(R.id.create_account_phonenumber)).setText("+14155550133");
		((EditText) add.findViewById(R.id.create_account_password)).setText("pass12 ");
		add.findViewById(R.id.createaccount_next_button).performClick();

		Intent verify = Screens.next(add);
		assertEquals(VerifyCodeActivity.class.getName(), verify.getComponent().getClassName());
		assertNotNull(server.lastCode("+14155550133"));
		// the password goes on as it was sent with the sign-up
		assertEquals("pass12", verify.getStringExtra(VerifyCodeActivity.PASSWORD));
	}

	@Test
	public void verifyMsisdnSendsACodeAndAWrongOneFails() throws Exception {
		Activity verify = Robolectric.buildActivity(VerifyMsisdnActivity.class,
				new Intent().putExtra(VerifyMsisdnActivity.EXTRA_MSISDN, "+14155550134")).setup().get();
		Screens.waitFor(() -> server.lastCode("+14155550134") != null);
		assertNotNull(server.lastCode("+14155550134"));

		((EditText) verify.findViewById(R.id.confirm_code)).setText("123");
		verify.findViewById(R.id.next_button).performClick();
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(verify.getString(R.string.verification_failed_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(verify.isFinishing());
	}

	@Test
	public void installationSyncsAndOpensHome() throws Exception {
		Activity installation = Robolectric.buildActivity(InstallationActivity.class).setup().get();

		assertEquals(ContactsListActivity.class.getName(), Screens.next(installation).getComponent().getClassName());
	}

	@Test
	public void olderScreensStartFromTheirIntents() throws Exception {
		for (Class<? extends Activity> screen : java.util.Arrays.asList(SignupActivity.class, VerifyMsisdnActivity.class,
				WelcomeBackActivity.class)) {
			Activity shown = Robolectric.buildActivity(screen).setup().get();
			assertFalse(screen.getSimpleName(), shown.isFinishing());
		}
	}
}
