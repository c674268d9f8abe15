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
 * Confirm a phone number if password reset is required.
 * Expects the following extras in the intent:
 * <ul>
 * <li>mobilenumber The mobile number that needs confirmation</li>
 * <li>password The password used to login</li>
 * </ul>
 */
public class ResetPasswordSmsActivity extends AppCompatActivity implements UserListener {

    /**
     * Debugging tag
     */
    private static final String TAG = "app_ResetPasswordSmsActivity";

    /**
     * The mobile number to confirm
     */
    private String mobileNumber;

    /**
     * The password to use when the user logs in
     */
    private String password;

    /**
     * Pending request to verify confirm code
     */
    private AppRequest verCodeRequest;

    /**
     * Pending request to request confirm code
     */
    private AppRequest reqCodeRequest;

    /**
     * Pending request to resend confirm code
     */
    private AppRequest resendCodeRequest;

    /**
     * Whether the UI has been paused
     */
    private boolean paused;

    /**
     * Whether the code has been asked for on this screen
     */
    private boolean codeRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is initialised here because onResume, which always runs after onCreate,
        // calls AppManager.getUserManager().
        AppManager.getInstance().init(this);
        TrackingHandler.init(this);

        setContentView(R.layout.resetpasswordsms_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_password);
        toolbar.setNavigationIcon(R.drawable.back_arrow);

        setSupportActionBar(toolbar);

        // register button handler
        Button nextButton = (Button) findViewById(R.id.button_next);
        nextButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping Next and pressing Done on the keyboard both lead to handleButton, so
                // both get the same busy and empty-code checks.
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

        // handle the return key too
        EditText editText = (EditText) findViewById(R.id.code);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other editor actions return false, so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleButton();
                    handled = true;
                }
                return handled;
            }
        });

        // Saved state takes priority over the intent extras. onSaveInstanceState always writes
        // both keys, so a bundle holding "mobilenumber" also holds "password", though either may
        // be null.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("mobilenumber")) {
            mobileNumber = savedInstanceState.getString("mobilenumber");
            password = savedInstanceState.getString("password");
            codeRequested = savedInstanceState.getBoolean("coderequested");
        } else {
            Intent intent = getIntent();
            mobileNumber = intent.getStringExtra("mobilenumber");
            password = intent.getStringExtra("password");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("mobilenumber", mobileNumber);
        savedInstanceState.putString("password", password);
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

        // While paused, callbacks are not delivered and any that arrive are ignored. Request
        // fields stay set so onResume can poll their status.
        paused = true;

        UserManager userManager = AppManager.getUserManager();
        userManager.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        // all manager callbacks will now be called directly
        UserManager um = AppManager.getUserManager();
        um.addListener(this);

        TrackingHandler.log("Signin_Confirm_Password_SMS View");

        // check if any request has finished in the meantime
        if (verCodeRequest != null) {
            handleVerCodeRequest(verCodeRequest);
        } else if (reqCodeRequest != null) {
            handleReqCodeRequest(reqCodeRequest);
        } else if (resendCodeRequest != null) {
            handleResendCodeRequest(resendCodeRequest);
        } else if (!codeRequested) {
            // the code is asked for once, not again on each return to this screen
            codeRequested = true;
            reqCodeRequest = um.resetPasswordRequest(mobileNumber, password);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                super.onBackPressed();
                val = true;
                break;
            default:
                val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    /**
     * Request has successfully finished
     * @param req The request that finished
     * @param values Extra parameters containing the response
     */
    @Override
    public void onUserRequestFinished(AppRequest req, Bundle values) {
        // A callback received while paused leaves its request field set, so the request is checked
        // again in onResume.
        if (!paused) {
            // A request is matched against the stored fields, and any request that is not one of
            // them is ignored.
            if (req.equals(reqCodeRequest)) {
                reqCodeRequest = null;

                ConfirmData resp = values.getParcelable("result_confirmdata");
            } else if (req.equals(resendCodeRequest)) {
                resendCodeRequest = null;

                ConfirmData resp = values.getParcelable("result_confirmdata");
                Toast.makeText(this, getString(R.string.app_toast_resend_code), Toast.LENGTH_SHORT).show();
            } else if (req.equals(verCodeRequest)) {
                verCodeRequest = null;
                handleVerifyFinished(req);
            }
        }
    }

    /**
     * Request has failed.
     * Network errors are treated the same as server errors.
     * @param req The request that finished
     * @param error Error response
     */
    @Override
    public void onUserRequestFailed(AppRequest req, RequestError error) {
        if (!paused) {
            if (req.equals(reqCodeRequest)) {
                reqCodeRequest = null;

                if ((error != null) && error.containsServerErrorCode(56)) {
                    // a code was already sent, stay on this screen
                } else {
                    // With finish true, closing or cancelling the dialog ends the activity.
                    showErrorDialog(R.string.app_dialog_password_server, true);
                }
            } else if (req.equals(resendCodeRequest)) {
                resendCodeRequest = null;

                // Error code 56 on a resend shows the same toast as a successful resend.
                if ((error != null) && error.containsServerErrorCode(56)) {
                    Toast.makeText(this, getString(R.string.app_toast_resend_code), Toast.LENGTH_SHORT).show();
                } else {
                    showErrorDialog(R.string.app_dialog_password_server, false);
                }
            } else if (req.equals(verCodeRequest)) {
                verCodeRequest = null;

                // A failed verification keeps the screen open, and the keyboard is shown again
                // when the dialog closes.
                showErrorDialog(R.string.app_dialog_password_server, false);
            }
        }
    }

    /**
     * A verification code has been received (and can be used when verifying the mobile number)
     * @param type The type of verification code
     * @param code The code received
     */
    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
        // Only password codes fill the field; other code types and null codes are ignored.
        if (!paused && (type == UserManager.VerificationCode.CODE_PASSWORD) && (code != null)) {
            EditText et = (EditText) findViewById(R.id.code);
            et.setText(code);

            int length = code.length();
            // This puts the cursor after the last character; for a 6-character code the selection
            // is 6,6.
            et.setSelection(length, length);
        }
    }

    /**
     * No-op
     * @param u The user that was stored
     */
    @Override
    public void onUserStored(User u) {
    }

    /**
     * Verify the code and activate the account
     */
    private void handleButton() {
        // Only one verification can run at a time; tapping again meanwhile only shows the busy
        // toast.
        if (verCodeRequest != null) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
        } else {
            hideKeyboard();

            EditText et = (EditText) findViewById(R.id.code);
            // The code is trimmed, so a code made only of spaces counts as empty.
            String code = et.getText().toString().trim();

            if (code.length() == 0) {
                showErrorDialog(R.string.app_dialog_password_codeerr, false);
            } else {
                // remove the focus from the edit text to avoid any cursor blinking etc
                et.clearFocus();

                Button nextButton = (Button) findViewById(R.id.button_next);
                nextButton.requestFocus();

                UserManager um = AppManager.getUserManager();
                // The result arrives through onUserRequestFinished or onUserRequestFailed, or is
                // polled in onResume if the activity was paused.
                verCodeRequest = um.resetPasswordVerifyCode(mobileNumber, code, password);
            }
        }
    }

    /**
     * Requested a new verification code to be sent
     */
    private void handleResendCode() {
        // A resend is sent only when neither the initial request nor an earlier resend is pending;
        // otherwise the tap does nothing.
        if ((reqCodeRequest == null) && (resendCodeRequest == null)) {
            UserManager um = AppManager.getUserManager();
            resendCodeRequest = um.resetPasswordRequest(mobileNumber, password);
        }
    }

    /**
     * Finished verification.
     * @param request The request that finished
     */
    private void handleVerifyFinished(AppRequest request) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // These flags clear the task, so pressing back from MainActivity does not return to this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Shows an error dialog
     * @param errMsg Error message resource id
     * @param finish Whether to just finish the activity on close
     */
    private void showErrorDialog(int errMsg, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    finish();
                } else {
                    showKeyboard();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (finish) {
                    finish();
                } else {
                    showKeyboard();
                }
            }
        });
        builder.show();
    }

    /**
     * Displays the keyboard
     */
    private void showKeyboard() {
        EditText view = (EditText) findViewById(R.id.code);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if ((imm != null) && (view != null)) {
            // This toggles the soft input, so it shows the keyboard only if the keyboard is
            // currently hidden.
            imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
        view.requestFocus();
    }

    /**
     * Hides the keyboard
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The root view's window token lets the keyboard be hidden whichever view has focus.
            View view = getWindow().getDecorView().getRootView();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Handle the result of a request to resend the verification code
     * @param request The request that finished
     */
    private void handleResendCodeRequest(AppRequest request) {
        UserManager um = AppManager.getUserManager();
        // Status 1 clears the field so the request is not polled again. Any other status leaves it
        // pending until a callback arrives.
        switch (um.getRequestStatus(request.id)) {
            case 1:
                resendCodeRequest = null;
                break;
            default:
                break;
        }
    }

    /**
     * Handle the result of a request to send the verification code
     * @param request The request that finished
     */
    private void handleReqCodeRequest(AppRequest request) {
        UserManager um = AppManager.getUserManager();
        switch (um.getRequestStatus(request.id)) {
            case 1:
                reqCodeRequest = null;
                break;
            default:
                break;
        }
    }

    /**
     * Handle the result of a request to verify the code
     * @param request The request that finished
     */
    private void handleVerCodeRequest(AppRequest request) {
        UserManager um = AppManager.getUserManager();
        switch (um.getRequestStatus(request.id)) {
            // Status 0 only hides the keyboard and leaves the request pending.
            case 0:
                hideKeyboard();
                break;
            case 1:
                verCodeRequest = null;
                if (um.isLoggedIn()) {
                    handleVerifyFinished(request);
                }
                break;
            default:
                break;
        }
    }
}
