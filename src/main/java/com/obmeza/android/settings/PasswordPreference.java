/*
 * Runs a change-password dialog whose fields are read only when a button is pressed. The
 * constructor decides whether the stored password was generated for a phone login; if so, the
 * current-password field and its description are hidden and not checked. On the positive button
 * the new password is checked for length and for a match with its repeat, then sent to the hosting
 * PrefsActivity as the "account_info_password" setting.
 */
package com.obmeza.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.activity.PrefsActivity;
import com.talnorio.api.utils.TalnoRioUtils;

public class PasswordPreference extends DialogPreference
{
    private Context context;
    private EditText password;
    private EditText redundant;
    private boolean mGeneratedPassword;

    public PasswordPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        checkGeneratedPassword(context);
    }

    public PasswordPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        checkGeneratedPassword(context);
    }

    /**
     * The password counts as generated only when it is stored, and equals what TalnoRioUtils
     * derives from the stored username.
     */
    private void checkGeneratedPassword(Context context)
    {
        TalnoRioApplication app = (TalnoRioApplication) ((Activity) context).getApplication();
        // credential type 1 is a phone login
        if (app.getStoredCredentialType() == 1)
        {
            String savedPwd = app.getStoredPassword();
            String userPhone = app.getStoredUsername();
            if (savedPwd != null && savedPwd.equals(TalnoRioUtils.getGeneratedPasswordForPhone(userPhone)))
            {
                mGeneratedPassword = true;
            }
        }
    }

    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);

        // onClick looks both fields up again in the dialog, so these values are replaced before
        // they are read.
        password = (EditText) view.findViewById(R.id.password);
        redundant = (EditText) view.findViewById(R.id.password_redundant);
    }

    @Override
    protected View onCreateDialogView()
    {
        View v = super.onCreateDialogView();

        if (mGeneratedPassword)
        {
            // Hidden fields stay in the view tree, so onClick still finds currentPassword and its
            // null check passes.
            v.findViewById(R.id.current_password).setVisibility(View.GONE);
            v.findViewById(R.id.current_password_description_field).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // look the fields up in the dialog that is currently shown
        EditText currentPassword = (EditText) getDialog().findViewById(R.id.current_password);
        password = (EditText) getDialog().findViewById(R.id.password);
        redundant = (EditText) getDialog().findViewById(R.id.password_redundant);

        // Every other button, or a dialog missing a field, skips validation and just goes on to
        // the superclass.
        if (which == DialogInterface.BUTTON_POSITIVE && password != null && redundant != null
                && currentPassword != null)
        {
            TalnoRioApplication app = (TalnoRioApplication) ((Activity) context).getApplication();
            String currentPwd = currentPassword.getText().toString();
            String password1 = password.getText().toString();
            String password2 = redundant.getText().toString();
            String savedPwd = app.getStoredPassword();

            // Checks run in order and only the first failure is shown: "ab" reports too short even
            // when both entries match.
            if (password1.length() < 3)
            {
                app.growl(context, R.string.sign_up_password_too_short);
            }
            else if (!password1.equals(password2))
            {
                app.growl(context, R.string.passwords_dont_match);
            }
            else if (mGeneratedPassword || currentPwd.equals(savedPwd))
            {
                ((PrefsActivity) context).changeSetting("account_info_password", password1);
            }
            else
            {
                app.growl(context, R.string.invalid_current_password);
            }
        }

        // Called in every case, so the superclass still handles the button whatever the validation
        // result.
        super.onClick(dialog, which);
    }
}
