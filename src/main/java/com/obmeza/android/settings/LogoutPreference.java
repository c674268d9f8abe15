/*
 * Asks the user to confirm logging out and calls the hosting PrefsActivity's logout when they
 * accept. The confirmation text is chosen once, in the constructor, from the stored credential
 * type, so a type that changes later does not update it.
 */
package com.obmeza.android.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.obmeza.android.R;
import com.obmeza.android.activity.PrefsActivity;
import com.talnorio.api.resources.interfaces.IAccountService;

public class LogoutPreference extends DialogPreference
{
    private PrefsActivity activity;

    public LogoutPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.activity = (PrefsActivity) context;
        addConfirmationMessage();
    }

    public LogoutPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.activity = (PrefsActivity) context;
        addConfirmationMessage();
    }

    /**
     * Reads the credential type through the activity's application settings, so the context must
     * already be a PrefsActivity.
     */
    public void addConfirmationMessage()
    {
        // credentials type 0 is a device-id login
        if (activity.getTalnoRioApplication().getSettingsHelper().getCredentialsType() == IAccountService.CREDENTIAL_TYPE_NONE)
        {
            this.setDialogMessage(R.string.logout_confirmation_udid);
        }
        else
        {
            this.setDialogMessage(R.string.logout_confirmation_message);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        // Cancelling the dialog does nothing.
        if (positiveResult)
            activity.logout();
    }
}
