/*
 * Shows a screen asking the signed-in user to add an email address or connect Facebook. Once
 * either is attached, it swaps to a confirmation layout whose button opens the home intent and
 * closes the screen. setupViews reads the signed-in user and jumps straight to showUpgradeComplete
 * when a Facebook id or a non-empty email already exists; otherwise it wires up the email field
 * and buttons. The email path runs ChangeSettingBackgroundTask and the Facebook path authorizes
 * through FacebookManager, and each then starts GetMeBackgroundTask. Every GetMe outcome ends in
 * showUpgradeComplete, with mUpgradeType choosing which confirmation is drawn.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.backgroundTasks.ChangeSettingBackgroundTask;
import com.obmeza.android.backgroundTasks.GetMeBackgroundTask;
import com.obmeza.android.sync.FacebookManager;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.manager.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as the responder for both background tasks, so their results arrive through the callback
 * methods at the end of the class.
 */
public class WelcomeBackActivity extends TalnoRioActivity implements ChangeSettingBackgroundTask.ChangeSettingResponder,
        GetMeBackgroundTask.GetMeResponder {

    /**
     * Request code passed when authorizing Facebook and matched in onActivityResult to route that
     * result back to the Facebook manager.
     */
    private static final int REQUEST_AUTHORIZE_FACEBOOK = 1;
    /**
     * Set once in onCreate and started by the OK button on the confirmation layout.
     */
    private Intent mHomeIntent;
    private EditText mEmailField;
    // 2 = upgraded with email, 3 = upgraded with Facebook
    private int mUpgradeType;
    /**
     * Once true, onConfigurationChanged redraws the confirmation layout instead of rebuilding the
     * email form.
     */
    private boolean mUpgradeComplete;
    /**
     * Permits a single retry: connectToFacebook sets it, and the first authorizationNeeded clears
     * it while re-requesting authorization, so a second authorizationNeeded does nothing.
     */
    private boolean mAllowToAuthorize;
    /**
     * Kept so progressCancelled can stop the email update; null until saveEmail first runs.
     */
    private ChangeSettingBackgroundTask mUpdateEmailTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses the base overload that takes the layout id, so the views exist before setupViews
        // looks them up.
        super.onCreate(savedInstanceState, R.layout.welcome_back);
        setupViews();
        hideKeyboard(mEmailField);
        // The OK button listener reads this field only when tapped, so assigning it after
        // setupViews still works even if setupViews already showed the confirmation layout.
        mHomeIntent = startSyncAndGetHomeIntent();
    }

    @Override
    public int getMenuResourceId() {
        return -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    @Override
    public void reload() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Facebook authorization result is forwarded, with the same callback object that
        // started the request.
        if (requestCode == REQUEST_AUTHORIZE_FACEBOOK) {
            getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode,
                    resultCode, data, mFacebookCallback);
        }
    }

    // Back press is ignored on this screen.
    @Override
    public void onBackPressed() {
    }

    /**
     * Chooses between the confirmation layout and the email/Facebook form from the signed-in
     * user's current data. It is also rerun by onConfigurationChanged, so each listener it sets
     * replaces the previous one on the same view.
     */
    private void setupViews() {
        Button addEmaiButton = (Button) findViewById(R.id.welcome_back_add_email_button);
        Button facebookButton = (Button) findViewById(R.id.welcome_back_add_facebook_button);
        mEmailField = (EditText) findViewById(R.id.welcome_back_email_field);
        IPerson user = getTalnoRioApplication().getSignedInUser();

        boolean hasEmail = false;
        boolean hasFacebook = false;

        String email = user.getEmail();
        if (email != null && email.length() > 0) {
            hasEmail = true;
        }

        List<IExternalId> externalIds = user.getExternalIds();
        if (externalIds != null) {
            for (IExternalId id : externalIds) {
                // Service names are compared case-insensitively and null entries are skipped; the
                // loop stops at the first Facebook id.
                if (id != null && "facebook".equalsIgnoreCase(id.getService())) {
                    hasFacebook = true;
                    break;
                }
            }
        }
        // Facebook is checked first, so a user with both an email and a Facebook id gets the
        // Facebook confirmation (type 3).
        if (hasFacebook) {
            mUpgradeComplete = true;
            mUpgradeType = 3;
            showUpgradeComplete();
        } else if (hasEmail) {
            mUpgradeComplete = true;
            mUpgradeType = 2;
            showUpgradeComplete();
        } else {
            // Listeners are attached only in the not-yet-upgraded branch; the other two branches
            // replace the layout.
            addEmaiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String email = mEmailField.getText().toString().trim();
                    // The text is trimmed first, so a field holding only spaces shows the
                    // empty-email error instead of being saved.
                    if (email.length() == 0) {
                        mEmailField.setError(getString(R.string.updating_account_email_empty));
                    } else {
                        hideKeyboard(mEmailField);
                        saveEmail(email);
                    }
                }
            });
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectToFacebook();
                }
            });


            // The device's account addresses drive the prefill. Exactly one is written into the
            // field with the cursor after it, so a 6-character address puts the cursor at 6. Two
            // or more open a chooser when the empty field is tapped. With none, the field is left
            // alone.
            final List<String> emails = TalnoRioUtils.getEmailAddressesFromAccounts(this);
            if (emails.size() == 1) {
                String emailAddress = emails.get(0);
                mEmailField.setText(emailAddress);
                mEmailField.setSelection(emailAddress.length());
            } else if (emails.size() > 1) {
                mEmailField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chooser opens only while the field is empty, so tapping a field that
                        // already has text just places the cursor.
                        if (mEmailField.getText().toString().length() == 0) {
                            showChooseEmailDialog(emails, mEmailField);
                        }
                    }
                });

            }

            mEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Handles both the keyboard Done action and an Enter key event; event can be
                    // null, hence the null check before reading its key code.
                    if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode()
                            == KeyEvent.KEYCODE_ENTER)) {
                        hideKeyboard(mEmailField);
                        String email = mEmailField.getText().toString().trim();
                        // Unlike the button, an empty entry here is ignored without an error, but
                        // the action is still consumed.
                        if (email.length() != 0) {
                            saveEmail(email);
                        }
                        return true;
                    }
                    // Tells the editor to handle the event as well.
                    return false;
                }
            });
        }
    }


    /**
     * Lists the account addresses followed by an "other" entry. With two addresses the items are
     * [first, second, other], and picking index 2 matches the other string and leaves the field
     * untouched so the user can type.
     */
    private void showChooseEmailDialog(List<String> emails, final EditText emailField) {
        // Offer the account email addresses plus an "other" option
        List<CharSequence> options = new ArrayList<CharSequence>();
        options.addAll(emails);
        options.add(getString(R.string.signup_select_email_other));

        CharSequence[] items = options.toArray(new CharSequence[options.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signup_select_email_title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Get the selected email address
                String email = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(item);
                if (!getString(R.string.signup_select_email_other).equals(email) && email != null &&
                        email.length() > 0
                        ) {
                    emailField.setText(email);
                    emailField.setSelection(email.length());
                    hideKeyboard(emailField);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Sets mUpgradeType before starting the task so a later showUpgradeComplete draws the email
     * confirmation. The task is kept for cancellation, and its outcome comes back through the
     * responder methods below.
     */
    private void saveEmail(String email) {
        mUpgradeType = 2;
        mUpdateEmailTask = new ChangeSettingBackgroundTask(this);
        mUpdateEmailTask.execute("email", email);
    }

    /**
     * Sets type 3 before authorizing and arms the single re-authorization that authorizationNeeded
     * may use.
     */
    private void connectToFacebook() {
        mAllowToAuthorize = true;
        mUpgradeType = 3;
        getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(this, REQUEST_AUTHORIZE_FACEBOOK,
                mFacebookCallback, false);
    }

    /**
     * Used both to start authorization and in onActivityResult, so both the first attempt and the
     * returned result report here. Only the authorization callbacks act; the like, share and
     * logout callbacks do nothing on this screen.
     */
    private final FacebookManager.FacebookCallback mFacebookCallback = new FacebookManager.FacebookCallback() {
        @Override
        public void facebookAuthorized() {
            // Facebook ready -- get "me" so we have all the info required to update
            new GetMeBackgroundTask(WelcomeBackActivity.this).execute();
        }

        @Override
        public void authorizationNeeded() {
            // The retry passes this same callback, so a further authorizationNeeded arrives with
            // the flag already false and stops here.
            if (mAllowToAuthorize) {
                mAllowToAuthorize = false;
                getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(WelcomeBackActivity.this,
                        REQUEST_AUTHORIZE_FACEBOOK, this);
            }
        }

        @Override
        public void authorizationFailed() {
            // Posted through runOnUiThread so the message is shown on the UI thread whichever
            // thread reports the failure.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getTalnoRioApplication().growl(WelcomeBackActivity.this, R.string
                            .welcome_back_facebook_authorization_failed);
                }
            });
        }

        @Override
        public void authorizationCancelled() {
            // Do nothing
        }

        @Override
        public void appLiked() {
            //Do Nothing
        }

        @Override
        public void appLikeFailed() {
            //Do Nothing
        }

        @Override
        public void messageShared() {
        }

        @Override
        public void messageSharingFailed() {
        }

        @Override
        public void messageSharingCancelled() {
        }

        @Override
        public void loggedOut() {
        }

        @Override
        public void logoutFailed() {
        }
    };

    /**
     * Handles the change in place. If the upgrade is already done, it redraws the confirmation.
     * Otherwise it saves the email text, the focused view's id and its selection, reruns
     * setupViews, and then restores them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUpgradeComplete) {
            showUpgradeComplete();
        } else {
            // Read before setupViews runs, because with exactly one account address setupViews
            // prefills the field and would overwrite what the user typed.
            String email = ((EditText) findViewById(R.id.welcome_back_email_field)).getText().toString();

            // Remember where the focus is, and its cursor position
            // ---------------------------------------------------

            // The view which currently has focus
            View focusView = this.getCurrentFocus();

            // Initially this is -1 meaning that the current focus is not on EditText
            int currentFocusedEditTextCursorLocationStart = -1;
            int currentFocusedEditTextCursorLocationEnd = -1;

            // Remember the id of the focused view and, for an EditText, its cursor position
            int currentFocusedEditTextResId = -1;
            // If nothing has focus, the id stays -1 and nothing is restored below.
            if (focusView != null) {
                currentFocusedEditTextResId = focusView.getId();

                // We only want EditText class item and its subclasses
                if (focusView instanceof EditText) {
                    currentFocusedEditTextCursorLocationStart = ((EditText) focusView).getSelectionStart();
                    currentFocusedEditTextCursorLocationEnd = ((EditText) focusView).getSelectionEnd();
                }
            }

            // Rerun to reattach listeners; the next line then writes the saved text back over any
            // prefill.
            setupViews();
            ((EditText) findViewById(R.id.welcome_back_email_field)).setText(email);

            // Now that configuration has changed and the views have been recreated, restore the focus
            // and cursor location
            if (currentFocusedEditTextResId > 0) {
                // Focus is restored by id; the check above skips ids that are not positive,
                // including the -1 kept when nothing had focus.
                this.findViewById(currentFocusedEditTextResId).requestFocus();
                // Also restore the cursor in that EditText
                if (currentFocusedEditTextCursorLocationStart >= 0 && currentFocusedEditTextCursorLocationEnd >= 0
                        && focusView instanceof EditText) {

                    EditText et = (EditText) findViewById(currentFocusedEditTextResId);
                    if (et != null && et.getText() != null) {
                        String text = et.getText().toString();
                        // The saved selection is applied only if it still fits the text. For
                        // example, a selection of 3 to 7 is dropped when the field now holds 5
                        // characters, avoiding an out-of-range setSelection.
                        if (text != null && text.length() >= currentFocusedEditTextCursorLocationStart &&
                                text.length() >= currentFocusedEditTextCursorLocationEnd) {
                            ((EditText) findViewById(currentFocusedEditTextResId)).setSelection
                                    (currentFocusedEditTextCursorLocationStart,
                                            currentFocusedEditTextCursorLocationEnd
                                    );
                        }
                    }

                }

            }

        }
    }

    /**
     * Swaps to the confirmation layout through runOnUiThread, so the background-task callbacks can
     * call it. mUpgradeType 2 shows the email; any other value shows the Facebook name and avatar.
     * With no signed-in user, only the flag is set.
     */
    private void showUpgradeComplete() {
        mUpgradeComplete = true;
        final IPerson user = getTalnoRioApplication().getSignedInUser();
        if (user != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setContentView(R.layout.welcome_back_upgraded);

                    TextView description = (TextView) findViewById(R.id.welcome_back_upgraded_description);
                    TextView nameField = (TextView) findViewById(R.id.welcome_back_upgraded_name);


                    if (mUpgradeType == 2) {
                        String emailAddress = user.getEmail();
                        description.setText(R.string.welcome_back_email_upgraded);
                        nameField.setText(emailAddress);
                    } else {
                        description.setText(R.string.welcome_back_facebook_upgraded);
                        String avatarUrl = null;
                        String name = null;
                        if (user != null) {
                            List<IExternalId> extIds = user.getExternalIds();
                            if (extIds != null) {
                                // There is no break here, so when several Facebook ids exist, the
                                // last one supplies the name and avatar; with none, both stay
                                // null.
                                for (IExternalId id : extIds) {
                                    if (id != null && "facebook".equalsIgnoreCase(id.getService())) {
                                        avatarUrl = id.getAvatarUrl();
                                        name = id.getName();
                                    }
                                }
                            }
                        }
                        nameField.setText(name);
                        ImageView avatar = (ImageView) findViewById(R.id.welcome_back_avatar);
                        avatar.setVisibility(View.VISIBLE);
                        avatar.setTag(avatarUrl);
                        ImageCache.getInstance().fetchAndDisplayImage(avatarUrl, avatar, R.drawable
                                .single_red_144);
                    }


                    // Runs on every draw of this layout, so it runs again when
                    // onConfigurationChanged redraws the confirmation.
                    getTalnoRioApplication().accountUpgraded(mUpgradeType);
                    Button complete = (Button) findViewById(R.id.welcome_back_ok_btn);
                    complete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finishing after starting the home intent keeps this screen from
                            // being returned to.
                            startActivity(mHomeIntent);
                            finish();
                        }
                    });
                }
            });
        }
    }


    @Override
    public void changingSetting() {
        // The progress dialog stays up until one of the responder callbacks below dismisses it.
        showCancellableProgress(null, getString(R.string.updating_account_progress_dialog));
    }

    @Override
    protected void progressCancelled() {
        // Cancels only a task that is running and not already cancelled; a finished task is left
        // alone.
        if (mUpdateEmailTask != null && !mUpdateEmailTask.isCancelled()
                && mUpdateEmailTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUpdateEmailTask.cancel(true);
        }
    }

    @Override
    public void changedSettingInvalid(String message, String field) {
        dismissProgress();
        // The field is looked up again instead of using mEmailField. The message and field name
        // passed in are not shown; a fixed invalid-email error is used.
        EditText emailField = (EditText) findViewById(R.id.welcome_back_email_field);
        emailField.setError(getString(R.string.invalid_email));
        emailField.requestFocus();

    }

    @Override
    public void changeSettingComplete(IPerson aPerson, String field) {
        // The progress dialog is dismissed before the refresh, so GetMe runs without one; each
        // GetMe outcome below ends on the confirmation screen.
        dismissProgress();
        // Reload the me so the user is updated
        new GetMeBackgroundTask(this).execute();
    }

    @Override
    public void onServiceError(Class typeOfTask, Exception serviceException, String message) {
        dismissProgress();
    }

    @Override
    public void onServiceTimeout(Class typeOfTask, String message) {
        dismissProgress();
    }



    @Override
    public void getMeCallBegan() {

    }

    @Override
    public void getMeUnauthorized() {
        // Even when the refresh fails, the confirmation is drawn from the user the application
        // already holds.
        dismissProgress();
        showUpgradeComplete();
    }

    @Override
    public void getMeCallTimedOut() {
        dismissProgress();
        showUpgradeComplete();
    }

    @Override
    public void getMeCallErroredOut() {
        dismissProgress();
        showUpgradeComplete();
    }

    @Override
    public void getMeCallReturned(Person me) {
        // The returned person replaces the signed-in user before showUpgradeComplete reads it, so
        // the new email or Facebook id appears on the confirmation.
        getTalnoRioApplication().setUser(me);
        try {
            // A JSON failure while saving locally is swallowed so the confirmation still appears.
            getTalnoRioApplication().getModel().getContacts().saveMe(me);
        } catch (JSONException e) {
            // Ignored: the user could not be saved
        }
        showUpgradeComplete();
    }

}
