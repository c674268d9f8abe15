/*
 * Entry screen of sign-up, showing an orientation-dependent background and logo, a terms link, a
 * continue button and a login button. Continue starts the phone sign-up screen for a result,
 * forwarding the sign-in extra when this screen received it. When that screen returns OK with
 * data, the data is either handed back to this screen's caller or launched as an intent, and this
 * screen finishes. Login replaces this screen with the login activity.
 */
package com.obmeza.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.flurry.android.FlurryAgent;

public class SignUpWelcomeActivity extends TalnoRioActivity {


	private static final int REQUEST_CREATE_ACCOUNT = 1;

	// Terms and conditions constructs
	private static final String sLinkOpen = String.format("<a href=\"%s\">", "http://company.example/termsandconditions/"); 
	private static final String sLinkEnd = "</a>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.sign_up_welcome);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		mAllowedWhenNotLoggedIn = true;

		// Applied at creation and again from onConfigurationChanged, which only swaps the
		// background and logos rather than rebuilding the views.
		setBackgroundImage(getResources().getConfiguration());
		setupViews();
		FlurryAgent.logEvent("View Sign up Welcome");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setBackgroundImage(newConfig);
	}

	/**
	 * Sets the background image level depending on the orientation
	 */
	private void setBackgroundImage(Configuration config) {
		final RelativeLayout root = (RelativeLayout) findViewById(R.id.sign_up_welcome_root);
		// Quietly skips the update when the layout or configuration is unavailable.
		if (root == null || config == null) {
			return;
		}
		final int orientation = config.orientation;
		final ImageView topBarLogo = (ImageView)findViewById(R.id.sign_up_welcome_topbar_logo);
		final ImageView screenLogo = (ImageView)findViewById(R.id.sign_up_logo);
		// Any orientation other than landscape, including undefined, gets the portrait background
		// and the centered logo.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			root.setBackgroundResource(R.drawable.sign_up_bg_horizontal);
			// Show the top bar logo
			topBarLogo.setVisibility(View.VISIBLE);
			screenLogo.setVisibility(View.GONE);
		} else {
			root.setBackgroundResource(R.drawable.sign_up_bg_vertical);
			// Show the middle of the screen logo
			topBarLogo.setVisibility(View.GONE);
			screenLogo.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CREATE_ACCOUNT && resultCode == RESULT_OK) {
			// Code was successfully verified
			if (data != null) {
				// In the sign-in flow the verified data is returned to the caller; otherwise it is
				// started directly.
				if (getIntent().hasExtra(SignUpProvidePhoneActivity.EXTRA_STARTED_FROM_SIGN_IN)) {
					// Return the credentials to sign in
					setResult(RESULT_OK, data);
				} else {
					// The returned result intent is itself launched, so it has to name a target
					// activity or action.
					startActivity(data);
				}
				finish();
			}
		}			
	}

	@Override
	public int getMenuResourceId() {
		return -1;
	}

	@Override
	public void reload() {
		// No need to reload
	}

	private final void setupViews() {

		// Create account button
		final Button continueButton = (Button) findViewById(R.id.sign_up_welcome_continue);		
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SignUpWelcomeActivity.this, SignUpProvidePhoneActivity.class);
				// Switches to the phone screen without a transition animation.
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
				if (getIntent().hasExtra(SignUpProvidePhoneActivity.EXTRA_STARTED_FROM_SIGN_IN)) {
					// Honor the sign in request to capture credentials
					i.putExtra(SignUpProvidePhoneActivity.EXTRA_STARTED_FROM_SIGN_IN, true);
				}
				// Its result arrives in onActivityResult under REQUEST_CREATE_ACCOUNT.
				startActivityForResult(i, REQUEST_CREATE_ACCOUNT);
				FlurryAgent.logEvent("Sign up terms accepted");
			}
		});

		// Terms and conditions hyperlink
		final TextView tccLink = (TextView) findViewById(R.id.create_account_link);
		// The string resource receives the opening and closing tags as format arguments, so the
		// link wraps whatever text lies between them; LinkMovementMethod makes the link respond to
		// taps.
		tccLink.setText(Html.fromHtml(getString(R.string.createaccount_accept_tc, sLinkOpen, sLinkEnd)));
		tccLink.setMovementMethod(LinkMovementMethod.getInstance());		

		// Login button
		final Button loginButton = (Button) findViewById(R.id.sign_up_login);		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent i = new Intent(SignUpWelcomeActivity.this, LoginActivity.class);
				// CLEAR_TOP removes activities above an existing login instance in the task
				// instead of stacking another.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
				startActivity(i);
				// Zero resources turn off the transition animation before this screen finishes.
				overridePendingTransition(0,0);
				SignUpWelcomeActivity.this.finish();
			}
		});
	}
}
