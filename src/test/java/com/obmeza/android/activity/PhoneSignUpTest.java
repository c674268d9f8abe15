package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obmeza.android.DeviceContent;
import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneSignUpTest {

	private static final String PHONE = "+14155550177";

	private TalnoRioServer server;
	private TalnoRioApplication app;

	@Before
	public void setUp() {
		server = TalnoRioServer.start();
		app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void signUpWithPhoneAndCodeFromTheSms() throws Exception {
		Activity welcome = Robolectric.buildActivity(SignUpWelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.sign_up_welcome_continue).performClick();
		Activity provide = Robolectric.buildActivity(SignUpProvidePhoneActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup().get();
		provide.findViewById(R.id.provide_phone_country_selector).performClick();
		Intent pick = shadowOf(provide).getNextStartedActivity();
		CountrySelectorActivity countries = Robolectric.buildActivity(CountrySelectorActivity.class, pick).setup().get();
		((EditText) countries.findViewById(R.id.country_selector_filter)).setText("United States");
		shadowOf(countries.getListView()).performItemClick(0);
		shadowOf(provide).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
		assertEquals("+1", ((EditText) provide.findViewById(R.id.country)).getText().toString());
		((EditText) provide.findViewById(R.id.loginText)).setText("415 555 0177");
		provide.findViewById(R.id.sign_up_create_account).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ActivityController<VerifyCodeActivity> controller = Robolectric.buildActivity(VerifyCodeActivity.class,
				Screens.next(provide)).setup();
		VerifyCodeActivity verify = controller.get();
		String code = server.lastCode(PHONE);
		assertNotNull(code);

		// a wrong code first
		((EditText) verify.findViewById(R.id.verificationCode)).setText(code.equals("999") ? "998" : "999");
		verify.findViewById(R.id.done_button).performClick();
		String failed = verify.getString(R.string.verification_failed_text);
		Screens.waitFor(() -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// then the code arrives by SMS
		verify.sendBroadcast(Screens.sms("+14155559999", "Your TalnoRio code >>>#" + code));
		Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.no) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
		Intent profile = shadowOf(verify).getResultIntent();
		controller.destroy();
		assertEquals(SignUpFillProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(PHONE, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0].name);

		// the owner's profile holds a phone row before the name row
		DeviceContent.install(ContactsContract.AUTHORITY);
		Uri ownerData = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		ContentValues number = new ContentValues();
		number.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		number.put(Phone.NUMBER, PHONE);
		number.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ownerData, number);
		ContentValues owner = new ContentValues();
		owner.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		owner.put(StructuredName.GIVEN_NAME, "Carla");
		owner.put(StructuredName.FAMILY_NAME, "Test");
		app.getContentResolver().insert(ownerData, owner);

		Activity fill = Robolectric.buildActivity(SignUpFillProfile.class, profile).setup().get();
		EditText first = (EditText) fill.findViewById(R.id.sign_up_firstname_field);
		Screens.waitFor(() -> first.getText().length() > 0);
		assertEquals("Carla", first.getText().toString());
		assertEquals("Test", ((EditText) fill.findViewById(R.id.sign_up_lastname_field)).getText().toString());
		Uri photo = Screens.pickedPhoto(fill);
		fill.findViewById(R.id.sign_up_avatar_view).performClick();
		// the photo menu: picture (gallery) or camera
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		Intent gallery = shadowOf(fill).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(fill).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
		((EditText) fill.findViewById(R.id.sign_up_firstname_field)).setText("Carla");
		((EditText) fill.findViewById(R.id.sign_up_lastname_field)).setText("Test");
		fill.findViewById(R.id.sign_up_create_account_done).performClick();

		assertEquals(ContactsListActivity.class.getName(), Screens.next(fill).getComponent().getClassName());
		assertEquals("Carla Test", server.personJson(server.idOf(PHONE)).getString("name"));
		Screens.waitFor(() -> !server.personJson(server.idOf(PHONE)).isNull("avatar_url"));
		assertFalse(server.personJson(server.idOf(PHONE)).isNull("avatar_url"));
		assertEquals(server.idOf(PHONE), app.getSignedInUser().getId());
	}
}
