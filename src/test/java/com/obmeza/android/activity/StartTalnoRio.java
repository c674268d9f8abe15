package com.obmeza.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmeza.android.TalnoRioApplication;
import com.talnorio.api.utils.TalnoRioUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TalnoRioServer;

/**
 * Starts the TalnoRio launcher (ApplicationStartup) against the TalnoRio stand-in and prints the
 * screen it lands on with its visible texts. Run: mvn -q -o test -Dtest=StartTalnoRio
 * (optionally -Dtalnorio.user=+14155550101 -Dtalnorio.password=secret1 for a saved account).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTalnoRio {

	@Test
	public void start() throws Exception {
		TalnoRioServer.start();
		TalnoRioApplication app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		String user = System.getProperty("talnorio.user");
		if (user != null) {
			app.setCredentials(user, System.getProperty("talnorio.password"), user.contains("@") ? 2 : 1);
			TalnoRioUtils.setSMSImportDialogShown(app);
		}
		Activity startup = Robolectric.buildActivity(ApplicationStartup.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		for (int i = 0; i < 200 && shadowOf(startup).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent next = shadowOf(startup).getNextStartedActivity();
		Activity screen = next == null ? startup : Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
