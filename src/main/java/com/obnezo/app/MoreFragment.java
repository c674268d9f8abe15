/*
 * Shows the account screen: a profile header with the avatar, links to the FAQ and terms pages, a
 * message-sync checkbox, and buttons for password change, logout and account deletion. On each
 * resume it registers as a UserManager listener, reads the stored settings and loads the user on a
 * background task to fill the avatar. Logout and deletion are asynchronous requests whose handles
 * are kept in fields, and the listener callbacks pick out the result by request id. When a request
 * ends, the app restarts from its launch activity, except when deletion fails, which shows an
 * error dialog instead. A paused flag makes late callbacks and task results do nothing while the
 * fragment is not in the foreground.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnezo.app.emojis.EmojiUtil;
import com.obnezo.app.stickers.StickerUtil;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserListener;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.data.UserSettings;

public final class MoreFragment extends Fragment implements UserListener, DialogInterface.OnClickListener {
	private static final String TAG = "app_MoreFragment";
	
	/**
	 * Handles of the pending delete and logout requests, null when none is outstanding; the
	 * listener callbacks compare their id with the finished request and clear the matching field
	 * before acting.
	 */
	AppRequest deleteRequest, logoutRequest;
	private InitTask initTask;
	/**
	 * Set in onPause and cleared in onResume only when the user is still logged in, so callbacks
	 * that arrive while the screen is hidden are ignored.
	 */
	private boolean paused;
	private User user;
	private UserSettings settings;
	private TopAvatarHandler avatarHandler;
	
	public static MoreFragment newInstance() {
		return new MoreFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setVersion();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.more_fragment, container, false);
		
		View p = v.findViewById(R.id.top_layout);
		p.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                showUserProfile();
            }
        });
		p = v.findViewById(R.id.faq_item);
        p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFaqClicked();
            }
        });
        p = v.findViewById(R.id.terms_item);
        p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTermsClicked();
            }
        });
		Button b = (Button)v.findViewById(R.id.button_logout);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                handleLogout();
            }
        });
		Button b1 = (Button)v.findViewById(R.id.button_password);
		b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangePassword();
            }
        });
		CheckBox cb = (CheckBox)v.findViewById(R.id.checkbox_messages);
		cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSyncMessages(true);
            }
        });
		View da = v.findViewById(R.id.delete_account);
		da.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDeleteAccount();
            }
        });
		
		// Built from the inflated view; onUserStored and the init task result both draw the avatar
		// through it.
		avatarHandler = new TopAvatarHandler(v);
		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The flag is raised before the listener is removed and the load is cancelled, so any
		// callback already queued sees the paused state.
		paused = true;
		UserManager um = AppManager.getUserManager();
		um.removeListener(this);
		if (initTask != null)
			initTask.cancel(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When checkLoggedOut reports the user as logged out, nothing below runs: paused stays
		// true, no listener is added and no load starts.
		if (!MainActivity.checkLoggedOut(getActivity())) {
	     	paused = false;
			UserManager um = AppManager.getUserManager();
			settings = um.getUserSettings();
			CheckBox cb = (CheckBox)getView().findViewById(R.id.checkbox_messages);
	     	// With no stored settings the box shows unchecked, and handleSyncMessages will then
	     	// ignore clicks.
	     	cb.setChecked(settings != null? settings.syncMessages : false);
		     um.addListener(this);
	
		     initTask = new InitTask();
		     // On Honeycomb and later, plain execute runs tasks one at a time on a shared serial
		     // executor, so the thread pool is used to keep this load from waiting behind other
		     // tasks.
		     if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		     	initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		     }
		     else {
		     	initTask.execute();
		     }
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Handles both dialogs. The positive button comes only from the delete confirmation and
		// starts the deletion. The neutral button comes only from the error dialog and brings back
		// the hidden content. The negative button matches no case and just closes the dialog.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				deleteAccount();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				setLoading(false);
				break;
		}
	}

	@Override
	public void onUserRequestFinished(AppRequest req, Bundle values) {
		if (!paused) {
			if (deleteRequest != null && deleteRequest.id == req.id) {
		     	deleteRequest = null;
		     	restartApp();
			}
			else if (logoutRequest != null && logoutRequest.id == req.id) {
				logoutRequest = null;
				restartApp();
			}
		}
	}

	@Override
	public void onUserRequestFailed(AppRequest req, RequestError error) {
		if (!paused) {
			if (deleteRequest != null && deleteRequest.id == req.id) {
		     	deleteRequest = null;
		     	showErrorDialog(R.string.app_title_deleteuser, R.string.app_dialog_deleteuser_error);
			}
			else if (logoutRequest != null && logoutRequest.id == req.id) {
		     	logoutRequest = null;
		     	restartApp();
			}
		}
	}

	@Override
	public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {}

	@Override
	public void onUserStored(User user) {
		// A stored user replaces the cached one, and the avatar is cleared before the new URL is
		// set.
		if (!paused) {
			this.user = user;
			avatarHandler.clearAvatar(getActivity());
	     	avatarHandler.setAvatar(getActivity(), user.avatarUrl);
		}
	}

	private void handleFaqClicked() {
        Resources res = getResources();
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url", res.getString(R.string.idtm_link_faq));
        intent.putExtra("title", res.getString(R.string.app_title_faq));
        startActivity(intent);
    }
	
	private void handleTermsClicked() {
        Resources res = getResources();
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url", res.getString(R.string.idtm_link_terms));
        intent.putExtra("title", res.getString(R.string.app_title_terms));
        startActivity(intent);
	}
	
	private void restartApp() {
		// The recent emojis and stickers are wiped before the restart.
		EmojiUtil.clearRecentEmojis(getActivity());
		StickerUtil.clearRecentSticker(getActivity());
		
		Activity activity = getActivity();
		Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
	    // NEW_TASK together with CLEAR_TASK drops the existing back stack, so the launch activity
	    // starts in a fresh task; finishing this activity then closes the old screen.
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    startActivity(i);
	    activity.finish();
	}
	
	private void deleteAccount() {
		// The progress bar is shown before the request is sent. Only the error dialog path,
		// through the neutral button or cancel, hides it again, because both success paths restart
		// the app.
		setLoading(true);
		UserManager um = AppManager.getUserManager();
     	deleteRequest = um.deleteUser();
	}
	
	private void handleSyncMessages(boolean checkBoxClicked) {
     	if (settings != null) {
	     	CheckBox cb = (CheckBox)getView().findViewById(R.id.checkbox_messages);
	     	boolean val = cb.isChecked();
	     	// With true, the setting follows the state the click has already given the box. With
	     	// false, the box is toggled here and the setting takes the new state. Either way the
	     	// settings object is then stored through UserManager.
	     	if (checkBoxClicked) {
	     		settings.syncMessages = val;
	     	}
	     	else {
	     		cb.setChecked(!val);
	     		settings.syncMessages = !val;
	     	}
	     	
	     	UserManager um = AppManager.getUserManager();
	     	um.storeUserSettings(settings);
     	}
	}
	
	private void showUserProfile() {
		Intent intent = new Intent(getActivity(), ProfileActivity.class);
        startActivity(intent);
	}
	
	private void handleChangePassword() {
		Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(intent);
	}
	
	private void handleLogout() {
		setLoading(true);
		UserManager um = AppManager.getUserManager();
     	logoutRequest = um.logout();
	}
	
	private void handleDeleteAccount() {
		showConfirmDeleteDialog();
	}
	
	private void setLoading(boolean val) {
		View v = getView();
		// Returns quietly when the view is gone, since the dialog callbacks can call this after
		// the fragment's view has been destroyed.
		if (v != null) {
			View progressBar = v.findViewById(R.id.progressbar);
			View content = v.findViewById(R.id.content);
			if (val) {
		     	content.setVisibility(View.GONE);
		     	progressBar.setVisibility(View.VISIBLE);
			}
			else {
		     	// INVISIBLE keeps the progress bar's layout space when it is hidden, unlike GONE.
		     	progressBar.setVisibility(View.INVISIBLE);
		     	content.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setVersion() {
		Activity activity = getActivity();
		String version = null;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// For example, versionName "2.1" and versionCode 45 give "2.1 - 45". String.valueOf
			// turns a null versionName into the text "null" instead of throwing.
			version = new StringBuilder(String.valueOf(info.versionName)).append(" - ").append(info.versionCode).toString();
		}
		catch (PackageManager.NameNotFoundException e) {}
		TextView tv = (TextView)getView().findViewById(R.id.version);
		// The version stays null only if the package lookup throws, and then the version line is
		// hidden.
		if (TextUtils.isEmpty(version)) {
			tv.setVisibility(View.GONE);
		}
		else {
			Resources res = getResources();
			String n = res.getString(R.string.idtm_app_name);
			String v = res.getString(R.string.app_more_version);
			// The version template takes the app name first and the version string second.
			tv.setText(String.format(v, n, version));
		}
	}
	
	private void showErrorDialog(int title, int errMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(errMsg);
        // The close button is routed to this fragment's onClick as BUTTON_NEUTRAL, which clears
        // the loading state; cancelling the dialog does the same through the listener below.
        builder.setNeutralButton(R.string.app_button_close, this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setLoading(false);
			}
        });
        builder.show();
	}
	
	private void showConfirmDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.app_dialog_deleteuser);
        builder.setPositiveButton(R.string.app_button_yes, this);
        builder.setNegativeButton(R.string.app_button_no, this);
        // Cancelling does nothing because loading has not started at this point; it only starts
        // once the user confirms.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {}
        });
        builder.show();
	}
	
	private void handleInitTaskResult(User user) {
		// A null user, or a result that arrives while paused, leaves the current avatar untouched.
		if (!paused && user != null) {
			this.user = user;
			avatarHandler.clearAvatar(getActivity());
	     	avatarHandler.setAvatar(getActivity(), user.avatarUrl);
		}
	}
	
	/**
	 * Calls UserManager.getUser off the main thread and passes the result to handleInitTaskResult
	 * on the main thread; both the finished and the cancelled paths clear the initTask field.
	 */
	private class InitTask extends AsyncTask<Void, Void, User> {
		@Override
		protected void onCancelled() {
			initTask = null;
		}
		
		@Override
		protected void onPostExecute(User user) {
			handleInitTaskResult(user);
			initTask = null;
		}
		@Override
		protected User doInBackground(Void... params) {
			UserManager um = AppManager.getUserManager();
			return um.getUser();
		}
	}
}
