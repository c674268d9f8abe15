/*
 * Second sign-up step. It collects a phone number and password for a full name received in the
 * NAME_EXTRA intent extra and signs the person up with a background task. On success it opens
 * VerifyCodeActivity with the password, name and phone. The Next button is enabled only while both
 * fields hold non-whitespace text, and the phone field is prefilled with the device's line number
 * when the telephony service reports one. Each failure callback dismisses the progress dialog, if
 * one was shown, before showing an OK dialog.
 */
package com.obmeza.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.backgroundTasks.SignUpBackgroundTask;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IPerson;

public class SignupAddPhoneAndPasswordActivity extends TalnoRioActivity
implements SignUpBackgroundTask.SignUpResponder {
    /**
     * Name from the previous step, forwarded unchanged to the verification screen.
     */
    private String iFullName;
    /**
     * Trimmed phone number captured by doSignUp and forwarded when sign-up succeeds.
     */
    private String iPhone;
    /**
     * Set by signUpBegan; null until the first sign-up starts.
     */
    private ProgressDialog currentProgressDialog;
    public static final String NAME_EXTRA = "SIGNUP.NAME";
    
    public int getMenuResourceId()
    {
        return 0;
    }
    
    public void reload()
    {
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //build the main ui - depending on orientation on launch setContentView
        //will be called
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.create_account);
        } else {
            setContentView(R.layout.create_account);
        }
        // recover the state
        iFullName = getIntent().getExtras().getString(SignupAddPhoneAndPasswordActivity.NAME_EXTRA);
        
        // wire up the UI
        setUpViews();
    }
    
    public void setUpViews() {
        final EditText phoneText = ((EditText)findViewById(R.id.create_account_phonenumber));
        final EditText pwdField = ((EditText)findViewById(R.id.create_account_password));
        
        //Prefill the phone field with the device's own number, if known
        TelephonyManager telephonyManager = (TelephonyManager)
            getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // The number may be null or empty when the device does not know it, and both cases leave
        // the field blank.
        String phoneNumber = telephonyManager.getLine1Number();
        if (phoneNumber != null && !phoneNumber.equals("")) {
          phoneText.setText(phoneNumber);
        }
        
        //wire up the buttons
        final Button next = (Button)findViewById(R.id.createaccount_next_button);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSignUp();
            }
        });
        // Sets the initial state the watcher below recomputes after each edit. For example, a
        // prefilled phone with an empty password leaves Next disabled.
        boolean enabled = pwdField.getText().toString().trim().length() > 0 &&
            phoneText.getText().toString().trim().length() > 0;
        next.setEnabled(enabled);
        
        Button back = (Button)findViewById(R.id.createaccount_back_button);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // One watcher is shared by both fields, so an edit in either re-evaluates the pair.
        // Trimming makes whitespace-only input count as empty.
        final TextWatcher credentialWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //do nothing
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //do nothing
            }
            public void afterTextChanged(Editable s){
                boolean enabled = pwdField.getText().toString().trim().length() > 0 &&
                    phoneText.getText().toString().trim().length() > 0;
                next.setEnabled(enabled);
            }
        };
        pwdField.addTextChangedListener(credentialWatcher);
        phoneText.addTextChangedListener(credentialWatcher);
    }
    
    /**
     * setContentView replaces every view, dropping typed text and listeners, so setUpViews runs
     * again to rewire them and reapply the phone prefill.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //build the main ui - depending on orientation on launch setContentView
        //will be called
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.create_account);
        } else {
            setContentView(R.layout.create_account);
        }
        setUpViews();
    }
    
    /**
     * Sends the trimmed phone and password. If the password view cannot be found, null is passed
     * to the task as the password.
     */
    private int doSignUp() {
        final IPerson me = new Person();
        EditText phoneControl = (EditText)findViewById(R.id.create_account_phonenumber);
        iPhone = phoneControl.getText().toString().trim();
        me.setPhone(iPhone);
        
        String password = null;
        EditText passwordControl = (EditText)findViewById(R.id.create_account_password);
        if (passwordControl != null) {
            password = passwordControl.getText().toString().trim();
        }
        new SignUpBackgroundTask(this, password).execute(me);
        return 0;
    }

    public void signUpBegan() {
        currentProgressDialog = ProgressDialog.show(this, null,
                getResources().getString(R.string.creating_account), false);
    }

    @Override
    public void usernameWasTaken() {
        showSignUpFailedDialog(R.string.creating_account, R.string.username_already_taken);
    }

    @Override
    public void signUpTimeoutError() {
        showSignUpFailedDialog(R.string.creating_account, R.string.signup_failed);
    }

    @Override
    public void signUpServiceError() {
        showSignUpFailedDialog(R.string.creating_account, R.string.signup_failed);
    }

    @Override
    public void signUpComplete(IPerson person) {
        // Relies on signUpBegan having created the progress dialog before success is reported.
        currentProgressDialog.dismiss();
        Intent intent = new Intent(this, VerifyCodeActivity.class);
        EditText passwordControl = (EditText)findViewById(R.id.create_account_password);
        String password = passwordControl.getText().toString().trim();
        // The password (trimmed, as it was sent), name and phone are passed on to the verification screen under the
        // "SIGNUP." keys.
        intent.putExtra("SIGNUP.PASSWORD", password);
        intent.putExtra("SIGNUP.NAME", iFullName);
        intent.putExtra("SIGNUP.PHONE", iPhone);
        startActivity(intent);
    }
    
    /**
     * Dismisses the progress dialog only if one was shown, then shows an OK dialog with the given
     * title and message resources.
     */
    private void showSignUpFailedDialog(int titleResource, int messageResource) {
        if(currentProgressDialog != null) {
            currentProgressDialog.dismiss();
        }
        DialogHelper.showOkDialog(this, titleResource, messageResource);
    }

    @Override
    public void invalidEmailAddress() {
        showSignUpFailedDialog(R.string.creating_account, R.string.invalid_phone_number);

    }

    @Override
    public void invalidMsisdn() {
        showSignUpFailedDialog(R.string.creating_account, R.string.invalid_phone_number);
    }

    @Override
    public void invalidPassword() {
        showSignUpFailedDialog(R.string.creating_account, R.string.invalid_password);
    }
}
