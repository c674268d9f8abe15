/*
 * Shows a date picker dialog and keeps the chosen date in the app's default shared preferences,
 * under keys derived from this preference's key. onBindDialogView loads the stored date into the
 * picker and keeps the preferences handle that onDialogClosed writes through, so the dialog must
 * be bound before it closes. A confirmed new date is stored, then reported to the hosting
 * PrefsActivity.
 */
package com.obmeza.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.obmeza.android.activity.PrefsActivity;

public class DatePickerPreference extends DialogPreference
{
    private Context context;
    private SharedPreferences prefs;

    private DatePicker picker;

    public DatePickerPreference(Context context, AttributeSet attr)
    {
        super(context, attr);
        this.context = context;
    }

    public DatePickerPreference(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
        this.context = context;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        // The dialog's whole content view must be the DatePicker itself, or this cast fails.
        picker = (DatePicker) view;

        // With nothing stored under key + "_year", "_month" and "_day", the picker opens at year
        // 2000, month 0, day 1.
        String key = this.getKey();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // 0 is January, 1 is February, etc.
        picker.updateDate(prefs.getInt(key + "_year", 2000), prefs.getInt(key + "_month", 0), prefs.getInt(key + "_day", 1));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (positiveResult && this.shouldPersist())
        {
            picker.clearFocus();
            String key = this.getKey();

            SharedPreferences.Editor editor = prefs.edit();

            String oldDob = prefs.getString(key, null);
            // The month becomes 1-based here: March 5, 2001 reads getMonth() 2 and gives
            // "3/5/2001".
            String newDob = (picker.getMonth() + 1) + "/" + picker.getDayOfMonth() + "/" + picker.getYear();

            // Confirming the stored date again writes nothing; a null oldDob counts as a change.
            if (!newDob.equals(oldDob))
            {
                // 0 is January, 1 is February, etc.
                editor.putInt(key + "_year", picker.getYear());
                editor.putInt(key + "_month", picker.getMonth());
                editor.putInt(key + "_day", picker.getDayOfMonth());

                editor.putString(key, newDob);

                // The activity gets a zero-padded form, so that date arrives as "2001-03-05".
                editor.commit();

                ((PrefsActivity) context).changeSetting("dob", String.format("%04d-%02d-%02d", picker.getYear(), picker
                        .getMonth()
                        + 1, picker.getDayOfMonth()));
            }
        }
    }
}
