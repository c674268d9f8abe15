package com.obnezo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserListener;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;

/**
 * Login of an existing account with its password.
 * Expects the following extras in the intent:
 * <ul>
 * <li>mobilenumber The mobile number of the account, in E.164 format</li>
 * </ul>
 */
public class LoginActivity extends AppCompatActivity implements UserListener {

    /**
     * Debugging tag
     */
    private static final String TAG = "app_LoginActivity";

    /**
     * The mobile number to log in with
     */
    private String mobileNumber;

    /**
     * Pending login request
     */
    private AppRequest loginRequest;

    /**
     * Whether the UI has been paused
     */
    private boolean paused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(this);
        TrackingHandler.init(this);

        setContentView(R.layout.login_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_login);
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        setSupportActionBar(toolbar);

        Button nextButton = (Button) findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButton();
            }
        });
        View forgotView = findViewById(R.id.forgot_password);
        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleForgotPassword();
            }
        });

        EditText editText = (EditText) findViewById(R.id.password);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleButton();
                    handled = true;
                }
                return handled;
            }
        });

        if ((savedInstanceState != null) && savedInstanceState.containsKey("mobilenumber")) {
            mobileNumber = savedInstanceState.getString("mobilenumber");
        } else {
            mobileNumber = getIntent().getStringExtra("mobilenumber");
        }
        TextView numberView = (TextView) findViewById(R.id.mobilenumber);
        numberView.setText(mobileNumber);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("mobilenumber", mobileNumber);
    }

    @Override
    public void onStart() {
        super.onStart();

        TrackingHandler.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        TrackingHandler.endSession(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;

        UserManager userManager = AppManager.getUserManager();
        userManager.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        UserManager um = AppManager.getUserManager();
        um.addListener(this);

        TrackingHandler.log(TrackingHandler.SIGNIN_VIEW);

        // a login that finished while paused reported to no one, so its status is checked here
        if ((loginRequest != null) && (um.getRequestStatus(loginRequest.id) == AppRequest.STATUS_MISSING)) {
            loginRequest = null;
            if (um.isLoggedIn()) {
                handleLoginFinished();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                val = true;
                break;
            default:
                val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    @Override
    public void onUserRequestFinished(AppRequest req, Bundle values) {
        if (!paused && req.equals(loginRequest)) {
            loginRequest = null;
            handleLoginFinished();
        }
    }

    @Override
    public void onUserRequestFailed(AppRequest req, RequestError error) {
        if (!paused && req.equals(loginRequest)) {
            loginRequest = null;
            // a wrong password and an unreachable server keep the user here
            showErrorDialog(R.string.app_dialog_login_failed);
        }
    }

    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
    }

    @Override
    public void onUserStored(User u) {
    }

    /**
     * Logs in with the typed password
     */
    private void handleButton() {
        if (loginRequest != null) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
        } else {
            hideKeyboard();

            EditText et = (EditText) findViewById(R.id.password);
            String password = et.getText().toString().trim();
            // the SDK takes no password shorter than 3 characters
            if (password.length() <= 2) {
                showErrorDialog(R.string.app_dialog_password_pwdshort);
            } else {
                et.clearFocus();
                UserManager um = AppManager.getUserManager();
                loginRequest = um.login(mobileNumber, password);
            }
        }
    }

    private void handleForgotPassword() {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        intent.putExtra("mobilenumber", mobileNumber);
        startActivity(intent);
    }

    /**
     * Logged in: opens the main screen, or the profile screen when the account has no name yet.
     */
    private void handleLoginFinished() {
        Class next = AppManager.getUserManager().hasUserName() ? MainActivity.class : SignupProfileActivity.class;
        Intent intent = new Intent(getApplicationContext(), next);
        // back from the next screen does not return to the login screens
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showErrorDialog(int errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showKeyboard();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showKeyboard();
            }
        });
        builder.show();
    }

    private void showKeyboard() {
        EditText view = (EditText) findViewById(R.id.password);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
        view.requestFocus();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getWindow().getDecorView().getRootView();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
