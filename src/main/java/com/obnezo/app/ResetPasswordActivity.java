/*
 * Takes a new password twice for a mobile number passed in by the caller, checks it, and passes
 * both number and password to ResetPasswordSmsActivity. The number, and the password once
 * accepted, are kept across recreation through the saved instance state. While resumed the
 * activity is registered as a user listener, though its listener callbacks do nothing. It starts
 * and ends a tracking session on start and stop and logs a view event on each resume.
 */
package com.obnezo.app;

import android.app.AlertDialog;
import android.content.Context;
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

import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserListener;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;

public class ResetPasswordActivity extends AppCompatActivity implements UserListener {

    private static final String TAG = "app_ResetPasswordActivity";
    
    private boolean paused;
    /**
     * Either restored from saved state or read from the launching intent's mobilenumber extra.
     */
    private String mobileNumber;
    /**
     * Set only after both entries pass the checks, and null until then.
     */
    private String password;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().init(this);
        TrackingHandler.init(this);
        setContentView(R.layout.resetpassword_activity);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_password); 
        toolbar.setNavigationIcon(R.drawable.back_arrow); 
        setSupportActionBar(toolbar);
        
        Button button = (Button)findViewById(R.id.button_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButton();
            }
        });       
        
        EditText password2 = (EditText)findViewById(R.id.password2);
        password2.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleButton();
                    return true;
                }
                return false;
            }
        }); 

        // get the mobile number, use the saved one if state is being restored
        if ((savedInstanceState != null) && savedInstanceState.containsKey("mobilenumber")) {
            mobileNumber = savedInstanceState.getString("mobilenumber");
            // The password may be null if the check had not passed before the state was saved.
            password = savedInstanceState.getString("password");
        } else {
            mobileNumber = getIntent().getStringExtra("mobilenumber");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys match the ones onCreate reads back when the activity is recreated.
        savedInstanceState.putString("mobilenumber", mobileNumber);
        savedInstanceState.putString("password", password);
    }    

    @Override
    public void onStart() {
        super.onStart();
        // The tracking session follows the activity's visible period, ending in onStop.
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
        
        UserManager userManager = AppManager.getUserManager();
        userManager.addListener(this);
        // Logged on every resume, so coming back from the SMS screen logs the view again.
        TrackingHandler.log("Signin_Reset_Password View");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    public void onUserRequestFinished(AppRequest request, Bundle args) {
    }
    
    @Override
    public void onUserRequestFailed(AppRequest request, RequestError error) {
    }

    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
    }
    
    @Override
    public void onUserStored(User user) {
    }
    
    /**
     * Hides the keyboard, then checks the trimmed first entry, which needs at least three
     * characters: "ab" (length 2) is refused and "abc" passes. The trimmed second entry must then
     * equal it exactly. On success the password is kept, focus moves from the second field to the
     * button, and the next screen starts with the number and password as extras; this activity is
     * not finished, so back returns here.
     */
    private void handleButton() {
        hideKeyboard();
        EditText passwordView1 = (EditText)findViewById(R.id.password1);
        String pwd1 = passwordView1.getText().toString().trim();
        if (pwd1.length() <= 2) {
            showErrorDialog(R.string.app_dialog_password_pwdshort);
        } else {
            EditText passwordView2 = (EditText)findViewById(R.id.password2);
            String pwd2 = passwordView2.getText().toString().trim();

            if (!pwd1.equals(pwd2)) {
                showErrorDialog(R.string.app_dialog_password_pwdmatch);
            } else {
                passwordView2.clearFocus();
                Button buttonView = (Button)findViewById(R.id.button_next);
                buttonView.requestFocus();
                password = pwd1;
                Intent intent = new Intent(getApplicationContext(), ResetPasswordSmsActivity.class);
                intent.putExtra("mobilenumber", mobileNumber);
                intent.putExtra("password", password);
                startActivity(intent);
            }
        }
    }
    
    /**
     * Dismissing by the button or by cancel both bring the keyboard back on the first password
     * field for another try.
     */
    private void showErrorDialog(int errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showKeyboard();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                showKeyboard();
            }
        });
        builder.show();
    } 

    /**
     * Toggles the soft keyboard for the first password field's window with a forced show, then
     * focuses that field.
     */
    private void showKeyboard() {

        EditText view = (EditText)findViewById(R.id.password1);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED,0);
        }
        view.requestFocus();        
    }
    
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The root view's window token works whichever field currently has focus.
            View view = getWindow().getDecorView().getRootView();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
    
}
