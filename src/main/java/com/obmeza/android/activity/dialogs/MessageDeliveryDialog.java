/*
 * Explains message delivery modes in two ways: as a full activity chosen by an int extra in the
 * launching Intent, or as bottom-anchored overlay dialogs opened by static methods from any
 * Context. The activity path loads one of two layouts and reports RESULT_OK or RESULT_CANCELED
 * through finish(). The static path inflates layouts into a shell from createOverlayDialog and
 * forwards button clicks to optional caller listeners. Both paths use setupSettingsText, whose
 * clickable phrase starts DeliveryOptions for a result, so the Context must be an Activity
 * wherever that phrase appears.
 */
package com.obmeza.android.activity.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.DeliveryOptions;
import com.obmeza.android.utils.UIUtils;

import java.util.List;

/**
 * Dialog that can be used to explain to a user various types of message delivery modes.
 * 
 */
public class MessageDeliveryDialog extends TalnoRioActivity {

	/**
	 * Key of the Intent extra that onCreate reads to pick the mode; its value is one of the
	 * OVERLAY_DIALOG_* ints.
	 */
	public final static String OVERLAY_DIALOG = "overlaydialog_mode";
	/**
	 * onCreate has no case for 0, so an activity launched with this value finishes at once; this
	 * mode is shown only through showUnsupportedDialog.
	 */
	public static final int OVERLAY_DIALOG_UNSUPPORTED_COUNTRY = 0;
	public static final int OVERLAY_DIALOG_FREE_MESSAGES = 1;
	/**
	 * Works out to 0 + 2 = 2, which keeps the three mode values distinct.
	 */
	public static final int OVERLAY_DIALOG_INVITE = OVERLAY_DIALOG_UNSUPPORTED_COUNTRY + 2;

	/**
	 * 0xE is 14; it is the request code used when the settings phrase starts DeliveryOptions, and
	 * the hosting Activity's onActivityResult receives it.
	 */
	public static final int REQUEST_CODE_CHANGE_SETTINGS = 0xE;

	/**
	 * Used by the activity's cancel button: reports RESULT_CANCELED to whoever started this
	 * activity for a result, then closes it.
	 */
	private final OnClickListener mCancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setResult(Activity.RESULT_CANCELED);
			finish();

		}
	};

	/**
	 * Used by the activity's OK and invite buttons; it reports RESULT_OK before closing.
	 */
	private final OnClickListener mOkListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	};

	@Override
	public int getMenuResourceId() {
		return -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown for this activity.
		return false;
	}

	@Override
	public void reload() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mAllowedWhenNotLoggedIn = true;
		// requestWindowFeature must come before any content is set, so it runs ahead of
		// super.onCreate and the setup methods.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// A missing extra gives -1, which falls to the default branch.
		final int overlayDialogType = getIntent().getIntExtra(OVERLAY_DIALOG, -1);
		switch (overlayDialogType) {
		case OVERLAY_DIALOG_FREE_MESSAGES:
			setupFreeMessagesDialog();
			break;
		case OVERLAY_DIALOG_INVITE:
			setupInviteDialog();
			break;
		default:
			// finish() does not end onCreate, so the return is needed to skip the window layout
			// for an activity that is closing.
			finish();
			return;
		}

		// Anchors the activity's window to the bottom at full width and content height, matching
		// the look of createOverlayDialog.
		getWindow().getAttributes().gravity = Gravity.BOTTOM;
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Uses the same layout as showFreeMessagesDialog, but the buttons end the activity instead of
	 * dismissing a dialog.
	 */
	private void setupFreeMessagesDialog() {
		setContentView(R.layout.message_delivery_free_messages);

		TextView description = (TextView) findViewById(R.id.message_delivery_free_description);
		TextView settings = (TextView) findViewById(R.id.message_delivery_free_settings_text);
		// Passing the activity itself meets setupSettingsText's need for an Activity.
		setupSettingsText(settings, this);

		UIUtils.highlightWordWithColor(description, getString(R.string.message_delivery_free_higlight), R.color.green_text);

		Button ok = (Button) findViewById(R.id.message_delivery_free_messages_ok_btn);
		ok.setOnClickListener(mOkListener);
	}

	private void setupInviteDialog() {
		setContentView(R.layout.message_delivery_invite);

		TextView description = (TextView) findViewById(R.id.message_delivery_invite_description);

		// Highlights the same string resource as the free-messages layout does.
		UIUtils.highlightWordWithColor(description, getString(R.string.message_delivery_free_higlight), R.color.green_text);

		Button invite = (Button) findViewById(R.id.message_delivery_invite_btn);
		invite.setOnClickListener(mOkListener);

		Button cancel = (Button) findViewById(R.id.message_delivery_invite_cancel_btn);
		cancel.setOnClickListener(mCancelListener);

	}

	/**
	 * The cast to Activity happens only when the phrase is clicked, so a Context that is not an
	 * Activity fails at click time, not during setup.
	 */
	private final static void setupSettingsText(TextView settingsTextView, final Context ctx) {
		final OnClickListener settingsListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ctx, DeliveryOptions.class);
				((Activity) ctx).startActivityForResult(i, REQUEST_CODE_CHANGE_SETTINGS);
			}
		};

		// UIUtils receives the listener, the phrase text from resources and a colour resource ID.
		UIUtils.highlightClickableWordWithColor(settingsTextView, settingsListener, ctx.getString(R.string.message_delivery_highlight_settings),
				R.color.blue_text);
	}

	/**
	 * Dialog form of the free-messages mode with a single OK button; okButtonListener may be null.
	 */
	public final static void showFreeMessagesDialog(final Context context, final OnClickListener okButtonListener) {
		// Inflated with no parent because setContentView on the dialog attaches the view.
		View v = LayoutInflater.from(context).inflate(R.layout.message_delivery_free_messages, null);

		final Dialog dlg = createOverlayDialog(context);
		dlg.setContentView(v);

		TextView description = (TextView) v.findViewById(R.id.message_delivery_free_description);
		TextView settings = (TextView) v.findViewById(R.id.message_delivery_free_settings_text);

		setupSettingsText(settings, context);

		UIUtils.highlightWordWithColor(description, context.getString(R.string.message_delivery_free_higlight), R.color.green_text);

		Button ok = (Button) v.findViewById(R.id.message_delivery_free_messages_ok_btn);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses first, then forwards the click with the OK button as the view.
				dlg.dismiss();

				if (okButtonListener != null) {
					okButtonListener.onClick(v);
				}

			}
		});

		// Back cancels the dialog because createOverlayDialog makes it cancelable; in this dialog
		// a cancel reaches no caller listener.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dlg.dismiss();
			}
		});

		dlg.show();
	}

	/**
	 * The unsupported-country mode is shown only here, and both listeners are optional.
	 */
	public final static void showUnsupportedDialog(final Context context, final OnClickListener okButtonListener, final OnClickListener cancelListener) {
		View v = LayoutInflater.from(context).inflate(R.layout.message_delivery_unsupported_country, null);

		final Dialog dlg = createOverlayDialog(context);
		dlg.setContentView(v);

		TextView invite = (TextView) v.findViewById(R.id.message_delivery_unsupported_country_textfield);
		TextView settings = (TextView) v.findViewById(R.id.message_delivery_unsupported_country_settings_text);
		setupSettingsText(settings, context);
		UIUtils.highlightWordWithColor(invite, context.getString(R.string.message_delivery_highlight_free), R.color.green_text);

		// Declared final so the OnCancelListener below can pass this button as the clicked view.
		final Button cancel = (Button) v.findViewById(R.id.message_delivery_unsupported_country_cancel_btn);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if (cancelListener != null) {
					cancelListener.onClick(v);
				}
			}
		});

		Button send = (Button) v.findViewById(R.id.message_delivery_unsupported_country_send_btn);
		send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if (okButtonListener != null) {
					okButtonListener.onClick(v);
				}
			}
		});

		// Reports a back-key cancel to cancelListener as a click on the cancel button, so callers
		// handle both the same way.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dlg.dismiss();
				if (cancelListener != null) {
					cancelListener.onClick(cancel);
				}
			}
		});

		dlg.show();
	}

	/**
	 * Dialog form of the invite mode; a cancel through the button or the back key reaches
	 * cancelListener with the cancel button as the view.
	 */
	public final static void showInviteDialog(final Context context, final OnClickListener okButtonListener, final OnClickListener cancelListener) {
		View v = LayoutInflater.from(context).inflate(R.layout.message_delivery_invite, null);

		final Dialog dlg = createOverlayDialog(context);
		dlg.setContentView(v);

		TextView description = (TextView) v.findViewById(R.id.message_delivery_invite_description);
		UIUtils.highlightWordWithColor(description, context.getString(R.string.message_delivery_free_higlight), R.color.green_text);

		Button invite = (Button) v.findViewById(R.id.message_delivery_invite_btn);
		invite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

				if (okButtonListener != null) {
					okButtonListener.onClick(v);
				}
			}
		});

		final Button cancel = (Button) v.findViewById(R.id.message_delivery_invite_cancel_btn);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

				if (cancelListener != null) {
					cancelListener.onClick(cancel);
				}
			}
		});

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dlg.dismiss();

				if (cancelListener != null) {
					cancelListener.onClick(cancel);
				}
			}
		});

		dlg.show();
	}

	/**
	 * Shows a dialog with buttons for each of the different options.
	 * 
	 * @param context
	 *            the context
	 * @param options
	 *            a list of invite option strings (SMS, e-mail, Facebook).
	 *            Nothing is shown if it is <code>null</code> or empty.
	 * @param buttonListener
	 *            listener when any button is pressed. The view parameter will
	 *            contain a tag of the option value that was passed in via the
	 *            options list.
	 */
	public final static void showInviteOptionsDialog(final Context context, final List<CharSequence> options, final OnClickListener buttonListener) {
		// A null or empty list returns without creating any dialog.
		if (options == null || options.isEmpty()) {
			return;
		}

		View v = LayoutInflater.from(context).inflate(R.layout.invite_overlay, null);

		final Dialog dlg = createOverlayDialog(context);
		dlg.setContentView(v);

		TextView description = (TextView) v.findViewById(R.id.invite_overlay_description_text);
		UIUtils.highlightWordWithColor(description, context.getString(R.string.invite_overlay_highlight), R.color.green_text);

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

				if (buttonListener != null) {
					buttonListener.onClick(v);
				}
			}
		};

		Button btn;

		// Each option is compared with the localized invite labels; unknown entries are skipped,
		// and a repeated entry only sets the same button again. For example, the SMS label plus
		// "Fax" shows only the SMS button.
		for (CharSequence option : options) {
			if (context.getString(R.string.invite_sms).equals(option)) {
				btn = (Button) v.findViewById(R.id.invite_sms_btn);
			} else if (context.getString(R.string.invite_email).equals(option)) {
				btn = (Button) v.findViewById(R.id.invite_email_btn);
			} else if (context.getString(R.string.invite_facebook).equals(option)) {
				btn = (Button) v.findViewById(R.id.invite_facebook_btn);
			} else {
				continue;
			}

			// The tag holds the option string so the one shared listener can tell the buttons
			// apart.
			btn.setTag(option);
			btn.setOnClickListener(listener);
			// only the buttons for the requested options are made visible
			btn.setVisibility(View.VISIBLE);
		}

		dlg.show();
	}

	/**
	 * Displays a dialog with an invite button and, optionally, a button that
	 * will allow the user to sync his Facebook friends.
	 * 
	 * @param context
	 * @param inviteListener
	 * @param syncFacebookListener
	 * @param showSync
	 */
	public static final void showAddFriendsDialog(final Context context, final OnClickListener inviteListener, final OnClickListener syncFacebookListener, boolean showSync) {
		View v = LayoutInflater.from(context).inflate(R.layout.contact_list_add_friends_overlay, null);

		final Dialog dlg = createOverlayDialog(context);
		dlg.setContentView(v);

		TextView description = (TextView) v.findViewById(R.id.add_friends_overlay_description_text);
		UIUtils.highlightWordWithColor(description, context.getString(R.string.invite_overlay_highlight), R.color.green_text);

		Button invite = (Button) v.findViewById(R.id.add_friends_invite_btn);
		invite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the other buttons, this one calls the caller's listener before
				// dismissing, so that listener runs while the dialog is still showing.
				if (inviteListener != null) {
					inviteListener.onClick(v);
				}
				dlg.dismiss();
			}
		});

		Button sync = (Button) v.findViewById(R.id.sync_facebook_friends_btn);
		if (!showSync) {
			// GONE leaves the button out of the layout entirely, so the listener attached below
			// can never fire.
			sync.setVisibility(View.GONE);
		}

		sync.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if (syncFacebookListener != null) {
					syncFacebookListener.onClick(v);
				}
			}
		});

		dlg.show();
	}

	/**
	 * Shared shell for every static dialog: a no-title fullscreen theme whose window is then
	 * resized to full width and content height at the bottom.
	 */
	public final static Dialog createOverlayDialog(Context ctx) {
		Dialog dlg = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		Window window = dlg.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		WindowManager.LayoutParams wlp = window.getAttributes();

		// Dims the screen behind the dialog to half, which only takes effect together with
		// FLAG_DIM_BEHIND on the next line.
		wlp.dimAmount = .5f;
		wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		dlg.setTitle(null);

		// Being cancelable lets the back key fire the OnCancelListeners that the show methods
		// register.
		dlg.setCancelable(true);
		return dlg;
	}
}
