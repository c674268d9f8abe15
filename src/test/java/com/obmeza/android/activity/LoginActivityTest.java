package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.EditText;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private TalnoRioServer server;
	private TalnoRioApplication app;
	private LoginActivity login;
	private String phone;
	private String email;

	@Before
	public void setUp() {
		server = TalnoRioServer.start();
		app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		long n = System.nanoTime() % 1000000L;
		phone = "+1415" + (2000000 + n);
		email = "login" + n + "@example.com";
		server.addAccount(phone, email, "Gus", "secret7");
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void signIn(int login_, int password_, int button, String user, String password) {
		((EditText) login.findViewById(login_)).setText(user);
		((EditText) login.findViewById(password_)).setText(password);
		login.findViewById(button).performClick();
		// first sign-in asks whether to import text messages
		ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
	}

	@Test
	public void signInByPhoneAddsTheAccountAndOpensHome() throws Exception {
		signIn(R.id.loginText, R.id.passwordText, R.id.login_button, phone, "secret7");

		assertEquals(ContactsListActivity.class.getName(), Screens.next(login).getComponent().getClassName());
		assertEquals(server.idOf(phone), app.getSignedInUser().getId());
		Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type));
		assertEquals(phone, accounts[0].name);
		assertEquals("secret7", AccountManager.get(app).getPassword(accounts[0]));
	}

	@Test
	public void signInByEmailKeepsTheEmailPassword() throws Exception {
		signIn(R.id.sign_in_email_text, R.id.sign_in_email_password, R.id.sign_in_with_email_btn, email, "secret7");

		Screens.next(login);
		assertEquals(server.idOf(email), app.getSignedInUser().getId());
		Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];
		assertEquals("secret7", AccountManager.get(app).getPassword(account));
	}

	@Test
	public void wrongEmailPasswordIsShown() throws Exception {
		signIn(R.id.sign_in_email_text, R.id.sign_in_email_password, R.id.sign_in_with_email_btn, email, "nope");

		String error = login.getString(R.string.login_error);
		Screens.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertNull(app.getSignedInUser());
		assertNull(app.getStoredPassword());
	}
}
