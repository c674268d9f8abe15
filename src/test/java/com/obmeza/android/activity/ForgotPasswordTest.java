package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

	@Test
	public void resetByEmailCodeThenSignsInWithTheNewPassword() throws Exception {
		TalnoRioServer server = TalnoRioServer.start();
		String email = "dora@example.com";
		server.addAccount("+14155550144", email, "Dora", "oldpass");
		TalnoRioApplication app = (TalnoRioApplication) RuntimeEnvironment.getApplication();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.sign_in_email_text)).setText(email);
		login.findViewById(R.id.sign_in_email_forgot_password).performClick();
		Intent forgotIntent = shadowOf(login).getNextStartedActivity();
		Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, forgotIntent).setup().get();
		forgot.findViewById(R.id.reset_email_password_button).performClick();

		Intent verifyIntent = Screens.next(forgot);
		Activity verify = Robolectric.buildActivity(ForgotPasswordVerifyCodeActivity.class, verifyIntent).setup().get();
		// a trailing space belongs to the password, typed the same in both fields
		((EditText) verify.findViewById(R.id.password)).setText("newpass ");
		((EditText) verify.findViewById(R.id.verify_password)).setText("newpass ");
		// a wrong code first
		((EditText) verify.findViewById(R.id.code)).setText("x" + server.lastCode(email));
		verify.findViewById(R.id.next_button).performClick();
		String invalid = verify.getString(R.string.reset_password_confirmation_code_invalid);
		Screens.waitFor(() -> invalid.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(invalid, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		((EditText) verify.findViewById(R.id.code)).setText(server.lastCode(email));
		verify.findViewById(R.id.next_button).performClick();
		Screens.waitFor(() -> verify.isFinishing());

		assertEquals(ForgotPasswordVerifyCodeActivity.RESULT_OK, shadowOf(verify).getResultCode());
		shadowOf(forgot).receiveResult(verifyIntent, shadowOf(verify).getResultCode(), null);
		assertEquals(ForgotPasswordActivity.RESULT_OK, shadowOf(forgot).getResultCode());
		shadowOf(login).receiveResult(forgotIntent, shadowOf(forgot).getResultCode(), null);

		assertEquals(ContactsListActivity.class.getName(), Screens.next(login).getComponent().getClassName());
		assertEquals(server.idOf(email), app.getSignedInUser().getId());
		assertEquals("newpass ", app.getStoredPassword());
	}
}
