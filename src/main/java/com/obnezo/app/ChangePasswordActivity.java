/*
 * Lets a signed-in user set a new password. Input from the password fields is checked locally,
 * then sent as one change request through the user manager, and while it runs the form is swapped
 * for a progress bar. Callbacks are accepted only while resumed and only for the stored request:
 * success shows a toast and finishes, and failure shows a dialog that brings the form back. A
 * password verification code reported by the manager is copied into the code field.
 */
package com.obnezo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserListener;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;

public class ChangePasswordActivity extends AppCompatActivity
        implements UserListener {

    private static final String TAG = "app_ChangePasswordActivity";

    /**
     * True between onPause and onResume; callbacks that arrive then are dropped.
     */
    private boolean paused;

    /**
     * The outstanding change request, or null when there is none; callbacks carrying any other
     * request are ignored.
     */
    private AppRequest request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(this);

        setContentView(R.layout.changepassword_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_change_password);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        setSupportActionBar(toolbar);

        Button actionButton = (Button)findViewById(R.id.button_action);
        actionButton.setText(R.string.app_button_save);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButton();
            }
        });

        EditText editText = (EditText)findViewById(R.id.password2);
        // Pressing Done on the confirmation field submits the same way as the save button.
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

        // The need-password link only shows an explanatory dialog and sends no request.
        View needPasswordView = findViewById(R.id.need_password);
        needPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNeedPassword();
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();

        paused = true;

        UserManager userManager = AppManager.getUserManager();
        userManager.removeListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        // paused is cleared before the logged-out check, but in that case the screen finishes
        // without registering a listener.
        paused = false;

        if(MainActivity.checkLoggedOut(getApplicationContext())){
            finish();
            return;
        }

        UserManager um = AppManager.getUserManager();
        um.addListener(this);

        // While a request is still stored, the view state follows its status; otherwise the form
        // is shown.
        if(request != null){
            handleRequest(request);
        } else {
            setLoading(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean val = false;

        switch(item.getItemId()){
            case android.R.id.home:
                // Up behaves like Back and closes this screen.
                super.onBackPressed();
                val = true;

                break;
            default:
                val = super.onOptionsItemSelected(item);

                break;
        }

        return val;
    }

    @Override
    public void onUserRequestFinished(AppRequest req, Bundle values) {
        if(paused){
            return;
        }

        if(req.equals(request) == false){
            return;
        }

        // Clearing the request before finishing means a later duplicate callback no longer
        // matches.
        request = null;

        Toast.makeText(this, R.string.app_toast_password_saved,
                Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onUserRequestFailed(AppRequest req, RequestError error) {
        if(paused){
            return;
        }

        // When the session is logged out, no error dialog is shown and the request stays stored.
        if(MainActivity.checkLoggedOut(this)){
            return;
        }

        if(req.equals(request) == false){
            return;
        }

        request = null;

        showErrorDialog(R.string.app_dialog_password_server);
    }

    @Override
    public void onUserStored(User user) {

    }

    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
        if(paused){
            return;
        }

        // Only password-type codes fill the code field; other verification codes are ignored.
        if(type == UserManager.VerificationCode.CODE_PASSWORD){
            EditText codeEdit = (EditText)findViewById(R.id.code);
            codeEdit.setText(code);
        }
    }

    private void handleNeedPassword(){
        showErrorDialog(R.string.app_dialog_password_need);
    }

    private void handleButton(){
        String current;
        String pwd1;
        String pwd2;

        EditText currentEdit = (EditText)findViewById(R.id.passwordcurrent);
        // Inputs are trimmed, so leading and trailing spaces never count toward length or
        // matching.
        current = currentEdit.getText().toString().trim();

        EditText password1Edit = (EditText)findViewById(R.id.password1);
        pwd1 = password1Edit.getText().toString().trim();

        // The new password must be at least three characters after trimming: "ab" is rejected and
        // "abc" passes.
        if(pwd1.length() <= 2){
            showErrorDialog(R.string.app_dialog_password_pwdshort);
            return;
        }

        EditText password2Edit = (EditText)findViewById(R.id.password2);
        pwd2 = password2Edit.getText().toString().trim();

        // The confirmation is compared only after the length check, so a short password shows the
        // length message even if the two fields differ.
        if(pwd1.equals(pwd2) == false){
            showErrorDialog(R.string.app_dialog_password_pwdmatch);
            return;
        }

        // Loading is shown before the request is sent; it ends through the error dialog, through
        // handleRequest on resume, or when the success callback finishes the screen.
        setLoading(true);

        UserManager um = AppManager.getUserManager();
        // Only the new password goes into the request; keeping the returned request lets the
        // callbacks recognise their own result.
        request = um.changePassword(pwd1);
    }

    /**
     * Shows either the progress bar or the form, never both.
     */
    private void setLoading(boolean val) {
        View progressBar = findViewById(R.id.progressbar);
        View content = findViewById(R.id.content);

        if(val){
            content.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closing or cancelling the dialog always brings back the editable form, so both validation
     * errors and server errors leave the user able to retry.
     */
    private void showErrorDialog(int errMsg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);

        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setLoading(false);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setLoading(false);
            }
        });

        builder.show();
    }

    private void handleRequest(AppRequest request){
        UserManager um = AppManager.getUserManager();

        int reqStatus = um.getRequestStatus(request.id);

        // Status 0 keeps the progress bar up while the request is awaited; any other status shows
        // the form again.
        switch(reqStatus){
            case 0:
                setLoading(true);
                break;
            default:
                setLoading(false);
                break;
        }
    }
}
