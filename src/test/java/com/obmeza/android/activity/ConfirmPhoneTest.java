package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.activity.confirm.ConfirmPhoneNumber;
import com.obmeza.android.activity.confirm.ConfirmPhoneNumberProgress;
import com.obmeza.android.activity.confirm.ConfirmPhoneNumberSuccess;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class ConfirmPhoneTest {

	@Test
	public void confirmPhoneFromSettingsWithTheCodeFromTheSms() throws Exception {
		TalnoRioServer server = TalnoRioServer.start();
		String id = server.addAccount(null, "eve@example.com", "Eve", "secret5");
		TalnoRioApplication app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		Screens.signedIn(app, "eve@example.com", "secret5");

		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		Preference phone = prefs.findPreference("phone_number");
		phone.getOnPreferenceClickListener().onPreferenceClick(phone);
		Activity confirm = Robolectric.buildActivity(ConfirmPhoneNumber.class, Screens.next(prefs)).setup().get();
		((EditText) confirm.findViewById(R.id.loginText)).setText("+14155550166");
		confirm.findViewById(R.id.confirm_phonenumber_button_send_text).performClick();

		ActivityController<ConfirmPhoneNumberProgress> progress = Robolectric.buildActivity(
				ConfirmPhoneNumberProgress.class, Screens.next(confirm)).setup();
		String code = server.lastCode("+14155550166");
		progress.get().sendBroadcast(Screens.sms("+14155559999", "Your TalnoRio code is " + code + " >>>0x27ae1bc3"));
		Intent success = Screens.next(progress.get());
		progress.destroy();

		assertEquals(ConfirmPhoneNumberSuccess.class.getName(), success.getComponent().getClassName());
		JSONObject me = server.personJson(id);
		assertEquals("+14155550166", me.getString("phone"));
		assertEquals(1, me.getInt("phone_confirmed"));

		Activity done = Robolectric.buildActivity(ConfirmPhoneNumberSuccess.class, success).setup().get();
		done.findViewById(R.id.confirm_phonenumber_button_continue).performClick();
		Screens.waitFor(() -> "+14155550166".equals(app.getSignedInUser().getPhone()));
		assertEquals("+14155550166", app.getSignedInUser().getPhone());
	}
}
