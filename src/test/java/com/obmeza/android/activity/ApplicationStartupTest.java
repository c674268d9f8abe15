package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obmeza.android.TalnoRioApplication;
import com.talnorio.api.utils.TalnoRioUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartupTest {

	private TalnoRioServer server;
	private TalnoRioApplication app;
	private String phone;
	private String email;

	@Before
	public void setUp() {
		server = TalnoRioServer.start();
		app = (TalnoRioApplication) RuntimeEnvironment.getApplication();
		long n = System.nanoTime() % 10000000L;
		phone = "+1415" + (1000000 + n % 9000000L);
		email = "startup" + n + "@example.com";
		server.addAccount(phone, email, "Startup Tester", "secret9");
	}

	/** Starts the launcher and waits (at most 30 s) for the screen it opens next. */
	private Intent launch() throws InterruptedException {
		ApplicationStartup startup = Robolectric.buildActivity(ApplicationStartup.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && shadowOf(startup).peekNextStartedActivity() == null; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertNotNull(next);
		// the splash screen has done its work and is not left under the next screen
		assertTrue(startup.isFinishing());
		return next;
	}

	@Test
	public void launchWithoutAccountOpensSignUpWelcome() throws Exception {
		assertEquals(SignUpWelcomeActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void savedCredentialsLogInSilentlyAndOpenContactsOnFirstRun() throws Exception {
		app.setCredentials(phone, "secret9", 1);
		TalnoRioUtils.setSMSImportDialogShown(app);

		Intent home = launch();

		assertEquals(ContactsListActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(1, home.getIntExtra("contacts_mode_extra", 0));
		assertEquals(server.idOf(phone), app.getSignedInUser().getId());
	}

	@Test
	public void savedCredentialsOpenConversationsOnceWelcomeWasShown() throws Exception {
		app.setCredentials(email, "secret9", 2);
		TalnoRioUtils.setSMSImportDialogShown(app);
		app.getSettingsHelper().setCurrentUserKey(server.idOf(email));
		app.getSettingsHelper().setWelcomeScreenShown(true);

		assertEquals(ConversationListActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void rejectedSilentLoginOpensSignUpWelcome() throws Exception {
		app.setCredentials(phone, "wrong", 1);
		TalnoRioUtils.setSMSImportDialogShown(app);

		assertEquals(SignUpWelcomeActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(null, app.getSignedInUser());
	}
}
