package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartupTest {

	@Test
	public void launchWithoutAccountOpensSignUpWelcome() {
		ApplicationStartup startup = Robolectric.buildActivity(ApplicationStartup.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(SignUpWelcomeActivity.class.getName(), next.getComponent().getClassName());
	}
}
