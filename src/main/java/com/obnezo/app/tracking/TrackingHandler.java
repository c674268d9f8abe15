/*
 * Thin wrapper over FlurryAgent analytics. init turns tracking on only when the "flurry_key"
 * application metadata is non-empty. Otherwise startSession, endSession and log do nothing. The
 * flag is static and shown code only ever sets it to true, so init must run before the other calls
 * for any session or event to reach Flurry. The string constants are screen names meant to be
 * passed to log.
 */
package com.obnezo.app.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.obnezo.sdk.app.AppManager;

public final class TrackingHandler {
	private static final String TAG = "app_TrackingHandler";
	/**
	 * Set only by init; stays false when no key is configured.
	 */
	private static boolean isEnabled;
	
	public static final String CHAT_LIST_VIEW = "Chat_List View";
	public static final String CHAT_VIEW = "Chat View";
	public static final String HELLO_VIEW = "Hello View";
	public static final String SIGNIN_VIEW = "Signin View";
	public static final String SIGNUP_CREATE_PROFILE_VIEW = "Signup_Create_Profile View";
	public static final String SIGNUP_CONFIRM_SMS_ENTER_CODE_VIEW = "Signup_Confirm_SMS_Enter_Code View";
	public static final String SIGNIN_CONFIRM_PASSWORD_SMS_VIEW = "Signin_Confirm_Password_SMS View";
	public static final String SIGNIN_RESET_PASSWORD_VIEW = "Signin_Reset_Password View";

	public static final void init(Context context) {
		// Init Flurry
		final String flurryKey = AppManager
				.getApplicationMetaData(context, "flurry_key");

		// Check Flurry Enabled
		if (!TextUtils.isEmpty(flurryKey)) {
			isEnabled = true;
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.init(context, flurryKey);
		}

	}

	public static final void startSession(Context context) {
		if (isEnabled) {
			FlurryAgent.onStartSession(context);
		}

	}

	public static final void endSession(Context context) {
		if (isEnabled) {
			FlurryAgent.onEndSession(context);
		}

	}

	/**
	 * The event name is sent as given; nothing is recorded while tracking is disabled.
	 */
	public static final void log(final String event) {
		if (isEnabled) {
			FlurryAgent.logEvent(event);
		}
	}

}
