/*
 * Runs a sign-up form with username, email, password and confirmation fields. Each field is
 * checked as the user types, and the sign-up button is enabled only while no check is failing. On
 * submit there are two paths. When credentials are already saved, the new login, password and
 * email are sent as a settings change; otherwise a sign-up task runs for a new person. Both paths
 * end in completeSignup, which stores the credentials and fetches the current user; when that
 * returns, the user is stored and the home screen opens. The activity also shows the terms of use
 * and privacy policy in one shared dialog layout.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.backgroundTasks.ChangeSettingsBackgroundTask;
import com.obmeza.android.backgroundTasks.GetMeBackgroundTask;
import com.obmeza.android.backgroundTasks.SignUpBackgroundTask;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.Parameter;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IAccountService;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.db.helpers.DatabaseHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the three responder interfaces so each background task reports its start, failures
 * and result back to this activity.
 */
public class SignupActivity extends TalnoRioActivity
        implements ChangeSettingsBackgroundTask.ChangeSettingsResponder,
        GetMeBackgroundTask.GetMeResponder,
        SignUpBackgroundTask.SignUpResponder {

    // Ids of the legal dialogs.
    private static final int TERMS_OF_USE_DIALOG = 0;
    private static final int PRIVACY_POLICY_DIALOG = 1;

    /**
     * Boolean intent extra. When true, completeSignup keeps the conversation cache and database
     * instead of clearing them.
     */
    public static final String IS_ACCOUNT_UPGRADE = "is_account_upgrade";
    /**
     * Id of the legal dialog last built by onCreateDialog, read when the Done button is tapped.
     */
    private int visibleDialogId;
    /**
     * Text view inside the inflated legal layout; onPrepareDialog fills it with the terms or
     * privacy text.
     */
    private TextView legalText;

    // Text views
    private EditText usernameText;
    private EditText emailText;
    private EditText passwordText;
    private EditText passwordConfirmText;
    private TextView usernameInstructionsText;
    private TextView emailInstructionsText;
    private TextView passwordInstructionsText;
    private Button signupButton;

    private static final String LOG_TAG = SignupActivity.class.getName();

    /**
     * True while any field check has failed. Through setIsInError it decides whether the sign-up
     * button is enabled.
     */
    private boolean inError;

    // Result of the last check of each field.
    private boolean usernameInError;
    private boolean emailInError;
    private boolean passwordInError;
    private boolean passwordConfirmInError;

    private TalnoRioApplication app;

    private boolean isAccountUpgrade;

    /**
     * A password or username must be longer than this, not equal to it: three characters fail and
     * four pass.
     */
    private static final int PASSWORD_MIN_LENGTH = 3;
    private static final int USERNAME_MIN_LENGTH = 3;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.signup);
        mAllowedWhenNotLoggedIn = true;

        setTitle(R.string.sign_up);

        app = getTalnoRioApplication();

        setUpViews();
        // Defaults to false, so a plain launch counts as a fresh sign-up that clears local data
        // once it succeeds.
        isAccountUpgrade = getIntent().getBooleanExtra(IS_ACCOUNT_UPGRADE, false);

    }

    public void onStart()
    {
        super.onStart();
        // The analytics session opens in onStart and closes in onStop, so the two calls stay
        // paired across each visible period.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onEvent("View Sign Up");
    }

    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * We disable the menu button.
     *
     * @param menu Menu we are disabling.
     *
     * @return Always returns false.
     */
    @Override
    public boolean onMenuOpened(int windowId, Menu menu) {
        return false;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;

        // ids below 2 are the terms of use and privacy policy dialogs
        if (2 > id) {
            // Remembered so that the Done listener below can dismiss this dialog by its id.
            visibleDialogId = id;

            View view = getLayoutInflater().inflate(R.layout.settings_legal, null);
            legalText = (TextView) view.findViewById(R.id.legal_text);

            // Both legal ids use the same inflated layout; the text it shows is chosen later in
            // onPrepareDialog.
            dialog = new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            dismissDialog(visibleDialogId);
                        }
                    }).setView(view).create();
        }
        else {
            // Any other id falls through to the base activity's dialogs.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // The platform runs this before every showing but builds a managed dialog only once per
        // id, so the text must be set here rather than in onCreateDialog.
        if (id == TERMS_OF_USE_DIALOG) {
            legalText.setText(getResources().getString(R.string.terms_of_use_text));
        } else if (PRIVACY_POLICY_DIALOG == id){
            legalText.setText(getResources().getString(R.string.privacy_policy_text));
        }
    }

    /**
     * Runs on every edit of the username field. The length check comes first, so a short name
     * containing a space reports "too short". For example, "abc" (3) is too short, "ab-cd" is
     * invalid because of the hyphen, and "abcd" passes and restores the neutral requirements hint.
     */
    protected void usernameTextChanged() {
        String currentUsernameText = usernameText.getText().toString();

        if (currentUsernameText.length() <= USERNAME_MIN_LENGTH) {
            usernameInstructionsText.setText(R.string.username_too_short);
            usernameInstructionsText.setTextColor(getResources().getColor(R.color.error_red));

            usernameInError = true;
            setIsInError(true);
        } else if (currentUsernameText.contains(" ") || currentUsernameText.contains("-")) {
            usernameInstructionsText.setText(R.string.invalid_username);
            usernameInstructionsText.setTextColor(getResources().getColor(R.color.error_red));

            usernameInError = true;
            setIsInError(true);
        } else {
            usernameInstructionsText.setTextColor(getResources().getColor(android.R.color.black));
            usernameInstructionsText.setText(R.string.username_requirements);

            usernameInError = false;
            // Passing false clears only this field's part; setIsInError still combines it with the
            // other fields' flags.
            setIsInError(false);
        }
    }

    protected void emailTextChanged() {
        String currentEmailText = emailText.getText().toString();
        Pattern p = Pattern.compile("[^ ]+@[^ ]+\\.[A-Za-z]{2,}");
        Matcher m = p.matcher(currentEmailText);
        boolean b = m.matches();

        if (b) {
            emailInstructionsText.setText(R.string.confirmation_email_will_be_sent);
            emailInstructionsText.setTextColor(getResources().getColor(android.R.color.black));

            emailInError = false;
            setIsInError(false);
        } else {
            emailInstructionsText.setTextColor(getResources().getColor(R.color.error_red));
            emailInstructionsText.setText(R.string.invalid_email);

            emailInError = true;
            setIsInError(true);
        }
    }

    /**
     * Only checks length, so "abc" fails and "abcd" passes. It does not recheck the confirmation
     * field, whose flag keeps its last value.
     */
    protected void passwordTextChanged() {
        String currentPasswordText = passwordText.getText().toString();

        if (currentPasswordText.length() <= PASSWORD_MIN_LENGTH) {
            passwordInstructionsText.setText(R.string.password_too_short);
            passwordInstructionsText.setTextColor(getResources().getColor(R.color.error_red));

            passwordInError = true;
            setIsInError(true);
        } else {
            passwordInstructionsText.setTextColor(getResources().getColor(android.R.color.black));
            passwordInstructionsText.setText(R.string.password_requirements);

            passwordInError = false;
            setIsInError(false);
        }
    }

    /**
     * Compares the confirmation with the current password exactly, case and whitespace included.
     * The message goes to the password's hint view, replacing whatever passwordTextChanged showed
     * last.
     */
    protected void passwordConfirmationTextChanged() {
        String currentPasswordText = passwordText.getText().toString();
        String currentPasswordConfirmationText = passwordConfirmText.getText().toString();

        if (!currentPasswordText.equals(currentPasswordConfirmationText)) {
            passwordInstructionsText.setText(R.string.signup_passwords_dont_match);
            passwordInstructionsText.setTextColor(getResources().getColor(R.color.error_red));

            passwordConfirmInError = true;
            setIsInError(true);
        } else {
            passwordInstructionsText.setTextColor(getResources().getColor(android.R.color.black));
            passwordInstructionsText.setText(R.string.password_requirements);

            passwordConfirmInError = false;
            setIsInError(false);
        }
    }

    /**
     * Combines the given flag with all four per-field flags, so one field becoming valid cannot
     * enable the button while another still fails. For example, with b false and emailInError
     * true, inError stays true and the button stays disabled. A field's flag stays false until
     * that field is edited, so the button starts out enabled.
     */
    private void setIsInError(boolean b) {
        inError = b || usernameInError || emailInError || passwordInError || passwordConfirmInError;
        signupButton.setEnabled(!inError);
    }

    /**
     * Fields that were never edited were never checked, so this requires all four to be non-empty.
     * The password match is checked again because the confirmation flag only updates when the
     * confirmation field itself changes.
     */
    protected void signUp() {
        String currentUsernameText = usernameText.getText().toString();
        String currentEmailText = emailText.getText().toString();
        String currentPasswordText = passwordText.getText().toString();
        String currentPasswordConfirmationText = passwordConfirmText.getText().toString();

        // While inError is true a tap does nothing, matching the disabled button.
        if (!inError) {
            if (!"".equals(currentUsernameText) && !"".equals(currentEmailText) &&
                    !"".equals(currentPasswordText) && !"".equals(currentPasswordConfirmationText)) {
                if (!currentPasswordText.equals(currentPasswordConfirmationText)) {
                    getTalnoRioApplication().growl(
                            this,
                            getResources().getString(R.string.signup_passwords_dont_match)
                    );
                } else {
                    Person person = new Person();
                    person.setUserName(currentUsernameText);
                    person.setEmail(currentEmailText);

                    // With saved credentials, login, password and email go out as a settings
                    // change. Otherwise a new person is signed up; the Person carries only
                    // username and email, and the password is passed to the task separately.
                    if (app.credentialsAreSaved()) {
                        new ChangeSettingsBackgroundTask(this).execute(Parameter.toParamsList(
                                new Parameter("login", currentUsernameText),
                                new Parameter("password", currentPasswordText),
                                new Parameter("email", currentEmailText)
                        ));
                    } else {
                        new SignUpBackgroundTask(this, currentPasswordText).execute(person);
                    }
                }
            } else {
                getTalnoRioApplication().growl(
                        this,
                        getResources().getString(R.string.all_fields_required)
                );
            }
        }
    }

    /**
     * Callbacks for a getMe background task.
     *
     * These all correspond to similarly-named methods in the GetMeBackgroundTask and its GetMeResponder interface.
     */
    public void getMeCallBegan() {
        // The progress display opened here is closed by each of the other getMe callbacks below.
        showDialogProgress();
    }

    public void getMeUnauthorized() {
        hideProgress();
    }

    @Override
    public void getMeCallErroredOut() {
        // Calls the base class handler directly, so this class's own onServiceError override is
        // not used here.
        super.onServiceError(getClass(), null, null);
        hideProgress();
    }

    @Override
    public void getMeCallTimedOut() {
        super.onServiceTimeout(getClass(), null);
        hideProgress();
    }

    @Override
    public void getMeCallReturned(Person me) {
        // Last step of both sign-up paths: stores the fetched user, opens the home screen and
        // finishes this activity so Back does not return to the form.
        hideProgress();
        app.setUser(me);
        showHomeScreen();
        finish();
    }

    /**
     * Must run after the layout is set, because the validators and signUp all read the fields
     * looked up here. Each text watcher re-validates its field on every edit, through
     * onTextChanged.
     */
    private void setUpViews() {
        usernameText = (EditText) findViewById(R.id.signup_username);
        emailText = (EditText) findViewById(R.id.signup_email);
        passwordText = (EditText) findViewById(R.id.signup_password);
        passwordConfirmText = (EditText) findViewById(R.id.signup_password_again);
        usernameInstructionsText = (TextView) findViewById(R.id.signup_username_instructions_text);
        emailInstructionsText = (TextView) findViewById(R.id.signup_email_instructions_text);
        passwordInstructionsText = (TextView) findViewById(R.id.signup_password_instructions_text);
        signupButton = (Button) findViewById(R.id.signup_button);

        TextView termsLink = (TextView) findViewById(R.id.terms_of_use_link);
        termsLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(TERMS_OF_USE_DIALOG);
            }
        });
        
        TextView privacyLink = (TextView) findViewById(R.id.privacy_policy_link);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(PRIVACY_POLICY_DIALOG);
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signUp();
            }
        });

        usernameText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                usernameTextChanged();
            }
        });

        emailText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailTextChanged();
            }
        });

        passwordText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordTextChanged();
            }
        });

        passwordConfirmText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordConfirmationTextChanged();
            }
        });
    }
    
    @Override
    public int getMenuResourceId() {
        // there is no menu
        return -1;
    }

    @Override
    public void reload() {
        // nothing to be done here, the sign up activity doesn't need to be reloaded
    }

    @Override
    public void onServiceError(Class typeOfTask, Exception serviceException, String message) {
        hideProgress();

        if (message == null) {
            Toast.makeText(this, getResources().getString(R.string.service_error), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void signUpBegan() {
        showDialogProgress();
    }

    @Override
    public void signUpServiceError() {
        
    }

    @Override
    public void signUpTimeoutError() {
        
    }

    @Override
    public void usernameWasTaken() {
        // Rejections from the server turn the field's hint red and show a growl. They leave the
        // per-field error flags untouched, so the button stays enabled for another try.
        usernameInstructionsText.setText(R.string.username_already_taken);
        usernameInstructionsText.setTextColor(getResources().getColor(R.color.error_red));
        hideProgress();

        app.growl(this, getResources().getString(R.string.username_already_taken));
    }

    @Override
    public void invalidEmailAddress() {
        emailInstructionsText.setText(R.string.invalid_email_address);
        emailInstructionsText.setTextColor(getResources().getColor(R.color.error_red));
        hideProgress();

        app.growl(this, getResources().getString(R.string.invalid_email_address));
    }

    @Override
    public void invalidMsisdn() {
        // A rejected phone number is reported on the username hint, since this form has no phone
        // field.
        usernameInstructionsText.setText(R.string.invalid_phone_number);
        usernameInstructionsText.setTextColor(getResources().getColor(R.color.error_red));
        hideProgress();

        app.growl(this, getResources().getString(R.string.invalid_phone_number));
    }

    @Override
    public void invalidPassword() {
        passwordInstructionsText.setText(R.string.invalid_password);
        passwordInstructionsText.setTextColor(getResources().getColor(R.color.error_red));
        hideProgress();

        app.growl(this, getResources().getString(R.string.invalid_password));       
    }

    @Override
    public void changingSettings() {
        showDialogProgress();
    }

    /**
     * Shared by both success callbacks. It reads the username and password from the fields again
     * and clears the conversation cache and database unless this is an upgrade. It then saves the
     * credentials with the phone credential type and starts the current-user fetch, whose
     * callbacks finish the flow.
     */
    private void completeSignup() {
        FlurryAgent.onEvent("Sign Up");
        String currentUsernameText = usernameText.getText().toString();
        String currentPasswordText = passwordText.getText().toString();

        // only do this if it's not an account upgrade, with an upgrade, we want to keep the same db and cache
        if (!isAccountUpgrade) {
            getTalnoRioApplication().getConversationCacheManager().clearCache();
            DatabaseHelper.clear(mModel);
        }
        app.setCredentials(currentUsernameText, currentPasswordText, IAccountService.CREDENTIAL_TYPE_PHONE);
        new GetMeBackgroundTask(this).execute();
    }

    public void changeSettingsComplete(JSONObject jsonResponse) {
        completeSignup();
    }

    @Override
    public void signUpComplete(IPerson person) {
        completeSignup();
    }
}
