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
import com.obnezo.sdk.data.ConfirmData;
import com.obnezo.sdk.data.User;

/**
 * Confirms the mobile number of a new account with the code the server sends by SMS, typed by
 * the user or read from the SMS, then continues with the profile.
 * Expects the following extras in the intent:
 * <ul>
 * <li>mobilenumber The mobile number to sign up, in E.164 format</li>
 * </ul>
 */
public class SignupSmsActivity extends AppCompatActivity implements UserListener {

    /**
     * Debugging tag
     */
    private static final String TAG = "app_SignupSmsActivity";

    /**
     * The mobile number to confirm
     */
    private String mobileNumber;

    /**
     * Whether a code has been asked for on this screen
     */
    private boolean codeRequested;

    /**
     * Pending request for a code, first or resent
     */
    private AppRequest reqCodeRequest;

    /**
     * Pending request to verify the code
     */
    private AppRequest verCodeRequest;

    /**
     * Whether the UI has been paused
     */
    private boolean paused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(this);
        TrackingHandler.init(this);

        setContentView(R.layout.signupsms_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_signupsms);
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        setSupportActionBar(toolbar);

        Button nextButton = (Button) findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButton();
            }
        });
        View resendView = findViewById(R.id.resend_code);
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleResendCode();
            }
        });

        EditText editText = (EditText) findViewById(R.id.code);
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
            codeRequested = savedInstanceState.getBoolean("coderequested");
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
        savedInstanceState.putBoolean("coderequested", codeRequested);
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

        TrackingHandler.log(TrackingHandler.SIGNUP_CONFIRM_SMS_ENTER_CODE_VIEW);

        // results that arrived while paused reached no one: finished requests are dropped, and a
        // number confirmed meanwhile moves on
        if ((verCodeRequest != null) && (um.getRequestStatus(verCodeRequest.id) == AppRequest.STATUS_MISSING)) {
            verCodeRequest = null;
            if (um.isLoggedIn()) {
                handleVerifyFinished();
                return;
            }
        }
        if ((reqCodeRequest != null) && (um.getRequestStatus(reqCodeRequest.id) == AppRequest.STATUS_MISSING)) {
            reqCodeRequest = null;
            if (um.isLoggedIn()) {
                handleVerifyFinished();
                return;
            }
        }
        // the first code is asked for once, not again on each return to this screen
        if (!codeRequested) {
            codeRequested = true;
            reqCodeRequest = um.signupRequestCode(mobileNumber, null);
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
        if (!paused) {
            if (req.equals(reqCodeRequest)) {
                reqCodeRequest = null;

                ConfirmData resp = values.getParcelable("result_confirmdata");
                // a number the server confirms by itself is logged in at once
                if ((resp != null) && (resp.confirmStatus == ConfirmData.ConfirmStatus.CONFIRMED)) {
                    handleVerifyFinished();
                }
            } else if (req.equals(verCodeRequest)) {
                verCodeRequest = null;
                handleVerifyFinished();
            }
        }
    }

    @Override
    public void onUserRequestFailed(AppRequest req, RequestError error) {
        if (!paused) {
            if (req.equals(reqCodeRequest)) {
                reqCodeRequest = null;
                // error 56: a code was already sent, so the user stays with it
                if ((error == null) || !error.containsServerErrorCode(56)) {
                    showErrorDialog(R.string.app_dialog_signup_server);
                }
            } else if (req.equals(verCodeRequest)) {
                verCodeRequest = null;
                showErrorDialog(R.string.app_dialog_signup_codeerr);
            }
        }
    }

    /**
     * A signup code read from an incoming SMS fills the field and is verified at once.
     */
    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
        if (!paused && (type == UserManager.VerificationCode.CODE_SIGNUP) && (code != null)) {
            EditText et = (EditText) findViewById(R.id.code);
            et.setText(code);
            et.setSelection(code.length(), code.length());
            if (verCodeRequest == null) {
                handleButton();
            }
        }
    }

    @Override
    public void onUserStored(User u) {
    }

    /**
     * Verifies the typed code
     */
    private void handleButton() {
        if (verCodeRequest != null) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
        } else {
            hideKeyboard();

            EditText et = (EditText) findViewById(R.id.code);
            String code = et.getText().toString().trim();

            if (code.length() == 0) {
                showErrorDialog(R.string.app_dialog_signup_codeerr);
            } else {
                et.clearFocus();
                UserManager um = AppManager.getUserManager();
                verCodeRequest = um.signupVerifyCode(mobileNumber, code);
            }
        }
    }

    /**
     * Asks for another code, unless one is on its way
     */
    private void handleResendCode() {
        if (reqCodeRequest == null) {
            UserManager um = AppManager.getUserManager();
            reqCodeRequest = um.signupRequestCode(mobileNumber, null);
            Toast.makeText(this, getString(R.string.app_toast_resend_code), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The number is confirmed and the user logged in: the profile comes next.
     */
    private void handleVerifyFinished() {
        Intent intent = new Intent(getApplicationContext(), SignupProfileActivity.class);
        // back from the profile does not return to the signup screens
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
        EditText view = (EditText) findViewById(R.id.code);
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
