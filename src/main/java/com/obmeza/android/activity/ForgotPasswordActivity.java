/*
 * Runs the forgot-password flow: the user picks a phone or e-mail tab and enters an address, the
 * service is asked to send a reset code, and a verification screen is then started for a result.
 * onCreate parses the bundled country list for the country picker and builds the views. At start
 * the SIM's country preselects a country, and picking another swaps the calling-code prefix in the
 * phone field. resetPassword makes the service call on a worker thread and reports back on the UI
 * thread, either opening the verification screen or showing an error dialog. The verification
 * screen's success or failure is passed on to this screen's caller, and this screen then closes.
 */
package com.obmeza.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.country.Country;
import com.obmeza.android.country.CountryArrayAdapter;
import com.obmeza.android.country.CountryParser;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ValidationException;

import java.util.List;

import org.xml.sax.InputSource;

public class ForgotPasswordActivity extends TalnoRioActivity {

  /**
   * Intent extras the caller may set: a credential type of 2 opens the e-mail tab, and the phone
   * number and e-mail prefill their fields.
   */
  public final static String FORGOT_PASSWORD_CREDENTIAL_TYPE = "com.obmeza.android.activity.ForgotPasswordActivity.type";
  
  public final static String FORGOT_PASSWORD_PHONENUMBER = "com.obmeza.android.activity.ForgotPasswordActivity.PhoneNumber";
  
  public final static String FORGOT_PASSWORD_EMAIL       = "com.obmeza.android.activity.ForgotPasswordActivity.Email";
	
  /**
   * RESULT_FIRST_USER is 1, so these are 8 and 9. Inside this class RESULT_OK means this field,
   * not Activity.RESULT_OK, so the setResult calls below send 8 or 9.
   */
  public static int RESULT_OK                    = Activity.RESULT_FIRST_USER + 7;
  
  public static int RESULT_FAIL                  = Activity.RESULT_FIRST_USER + 8;
  
  /**
   * Request code 10, one past RESULT_FAIL, used to recognise the verification screen's result.
   */
  private static int REQUEST_VERIFY_CODE         = RESULT_FAIL + 1;

  private TabHost mTabHost;

  private List<Country> mCountryList;

  private CountryArrayAdapter mCountryAdapter;

  /**
   * Country whose calling code is currently in the phone field; it tells the picker which prefix
   * to replace when another country is chosen.
   */
  private Country mSelectedCountry;

  @Override
  protected void onCreate(Bundle savedInstanceState) { 
    super.onCreate(savedInstanceState);
    mAllowedWhenNotLoggedIn = true;
    // Window features must be requested before content is set, and setContentView runs later, in
    // setupViews.
    this.getWindow().requestFeature(Window.FEATURE_PROGRESS);

    CountryParser parser = new CountryParser(getApplicationContext());

    InputSource src = new InputSource(getResources()
        .openRawResource(R.raw.countries));
    // Explicit UTF-8 so that country names with non-ASCII letters parse the same whatever the
    // parser's default is.
    src.setEncoding("UTF-8");
    parser.parse(src);
    this.mCountryList = parser.getCountriesList();
    this.mCountryAdapter = new CountryArrayAdapter(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, this.mCountryList);
    setupViews();
  }

  @Override
  protected void onResume() {
      super.onResume();
      // Hides any progress indicator left from a reset request when the screen returns to the
      // foreground, for example after the verification screen closes.
      dismissProgress();
  }
  
  @Override
  protected void onStart() { 
    super.onStart();
    // The analytics session spans onStart to onStop, and each visit logs a view event.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    FlurryAgent.onEvent("View Forgot password");
  }

  @Override
  protected void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Only the verification request is handled. Success passes its data on with this class's
	  // RESULT_OK, and failure returns RESULT_FAIL without data. Any other result code, such as
	  // backing out, leaves this screen open.
	  if (requestCode == REQUEST_VERIFY_CODE && resultCode == ForgotPasswordVerifyCodeActivity.RESULT_OK){
		  FlurryAgent.onEvent("Forgot password changed");
		  setResult(RESULT_OK, data);
		  finish();
	  } else if (requestCode == REQUEST_VERIFY_CODE && resultCode == ForgotPasswordVerifyCodeActivity.RESULT_FAIL){
		  setResult(RESULT_FAIL);
		  finish();
	  }
  }

  
private void setupViews() {
  setContentView(R.layout.forgot_password);
  this.setBackgroundImage(getResources().getConfiguration());
  mTabHost = (TabHost) findViewById(android.R.id.tabhost);
  mTabHost.setup();
  // Tabs are added phone first and e-mail second, so tab index 1 is the e-mail tab chosen for
  // credential type 2.
  setupTab(R.id.forgot_pw_phone_tab, R.string.sign_in_phone_tab);
  setupTab(R.id.forgot_pw_email_tab, R.string.email_tab);
  if (getIntent().getIntExtra(FORGOT_PASSWORD_CREDENTIAL_TYPE, -1) == 2) {
      mTabHost.setCurrentTab(1);
  }
  String phoneNumber = getIntent().getStringExtra(FORGOT_PASSWORD_PHONENUMBER);
  final String email = getIntent().getStringExtra(FORGOT_PASSWORD_EMAIL);

  final EditText phoneNumberField = (EditText) findViewById(R.id.loginText);
  final EditText emailField = (EditText) findViewById(R.id.reset_password_email_field);
  final AutoCompleteTextView countries = (AutoCompleteTextView) findViewById(R.id.country);
  final Button resetPhonePwd = (Button) findViewById(R.id.reset_button);
  final Button resetEmailPwd = (Button) findViewById(R.id.reset_email_password_button);

  phoneNumberField.setText(phoneNumber);
  emailField.setText(email);

  resetPhonePwd.setOnClickListener(new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      String phone = phoneNumberField.getText().toString().trim();
      // Strips the separators the formatting watcher inserted before sending, so "+1 555-0100"
      // goes out as "+15550100".
      phone = PhoneNumberUtils.stripSeparators(phone);
      // Type 1 marks a phone number and 2 an e-mail address, the codes resetPassword and the
      // verification screen expect.
      resetPassword(phone, 1);

    }
  });

  resetEmailPwd.setOnClickListener(new View.OnClickListener() {

    @Override
    public void onClick(View v) {
        String email = emailField.getText().toString().trim();
        resetPassword(email, 2);
    }
  });
  
  // Formats the phone number as it is typed; the separators it adds are removed again on submit.
  final PhoneNumberFormattingTextWatcher watch
  = new PhoneNumberFormattingTextWatcher();
  phoneNumberField.addTextChangedListener(watch);
  countries.setAdapter(mCountryAdapter);
  countries.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      // Keeps the previous country's code so its prefix can be swapped in the phone field.
      String codeToChange = null;
      if (mSelectedCountry != null)
      {
        codeToChange = mSelectedCountry.getCode();
      }
      mSelectedCountry = mCountryAdapter.getItem(position);
      EditText loginText = (EditText) findViewById(R.id.loginText);
      countries.setSelection(0);
      if (codeToChange != null) {
        String oldPhone = loginText.getText().toString();
        // Plus signs are dropped from both codes before the swap, because replaceFirst treats its
        // first argument as a regular expression. Example: from +44 to +1, "+447700" becomes
        // "+17700". Only the first occurrence of the old digits anywhere in the number is
        // replaced.
        codeToChange = codeToChange.replaceAll("\\+", "");
        if (oldPhone.length() > 0)
        {
          String newPhone = oldPhone.replaceFirst(codeToChange, mSelectedCountry.getCode().replaceFirst("\\+", ""));
          loginText.setText(newPhone);
          loginText.setSelection(newPhone.length());
        }
        else
        {
          // An empty field simply gets the new code, plus sign included, with the cursor placed at
          // its end.
          loginText.setText(mSelectedCountry.getCode());
          loginText.setSelection(mSelectedCountry.getCode().length());
        }
      } else {   
        // With no earlier country, the field is overwritten by the new code and anything typed is
        // dropped.
        loginText.setText(mSelectedCountry.getCode());
        loginText.setSelection(mSelectedCountry.getCode().length());
      }
      loginText.requestFocus();
    }

  });
  if (mSelectedCountry == null) {

    // Preselects the country whose lowercased ISO code equals the SIM's country ISO; if nothing
    // matches, no country is preselected and the fields keep their values.
    TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    String countryIso = tel.getSimCountryIso();
    for (Country country : mCountryList) {
      if (country.getIso().toLowerCase().equals(countryIso)) {
        mSelectedCountry = country;
        countries.setText(country.getName());
        countries.setSelection(0);
        // The calling code is prefilled only when the caller passed no phone number, so a number
        // supplied by the caller is never overwritten.
        if (phoneNumber == null || "".equals(phoneNumber)){
          phoneNumberField.setText(country.getCode());
          phoneNumberField.setSelection(mSelectedCountry.getCode().length());
        }
        phoneNumberField.requestFocus();
        break;
      }
    }
  } else {
    countries.setText(mSelectedCountry.getName());
    countries.setSelection(0);
    if (phoneNumber == null || "".equals(phoneNumber)){
      phoneNumberField.setText(mSelectedCountry.getCode());
      phoneNumberField.setSelection(mSelectedCountry.getCode().length());
    }
    phoneNumberField.requestFocus();
  }
}

/**
 * Attempts to call the reset password method
 *
 * If no address is provided or the address provided is invalid an error dialog
 * will be displayed
 *
 * type is 1 for a phone number and 2 for an e-mail address.
 */
private void resetPassword(final String address, final int type) {
  // Check for valid input
  if (address == null || address.length() == 0) {
    // Empty input never reaches the service; the dialog text depends on the type.
    DialogHelper
            .showOkDialog(
                    this,
                    null,
                    getString(type == 1 ? R.string.sign_in_error_empty_phone
                            : R.string.sign_in_error_empty_email));
  } else {

    // The progress indicator stays visible until one of the UI-thread callbacks below dismisses
    // it.
    showProgress();
    new Thread(new Runnable() {

      @Override
      public void run() {  
        try { 
          // A blocking service call, hence the worker thread. Each outcome is handled through
          // runOnUiThread because views and dialogs may only be touched on the UI thread.
          getTalnoRioService()
          .forgotPassword(address, type);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              dismissProgress();
              // The verification screen receives the same address and type and reports back under
              // REQUEST_VERIFY_CODE.
              Intent i = new Intent(ForgotPasswordActivity.this, ForgotPasswordVerifyCodeActivity.class);
              i.putExtra(ForgotPasswordVerifyCodeActivity.RESET_ADDRESS, address);
              i.putExtra(ForgotPasswordVerifyCodeActivity.RESET_ADDRESS_TYPE, type);
              ForgotPasswordActivity.this.startActivityForResult(i, REQUEST_VERIFY_CODE);
            }
          });
        } catch (final ValidationException e) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              int message;

              // ITEM_NOT_FOUND gets a not-found message for the phone or e-mail; any other
              // validation message gets an invalid-phone or invalid-e-mail message.
              if ("ITEM_NOT_FOUND".equals(e.validationMessage)) {
                if (type == 1) {
                  message = R.string.reset_password_phone_not_found;
                } else {
                  message = R.string.reset_password_email_not_found;
                }
              } else {
                if (type == 1) {
                  message = R.string.invalid_phone_number;
                } else {
                  message = R.string.invalid_email_address;
                }
              }

              AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
              builder.setMessage(message);
              builder.setPositiveButton(getString(R.string.message_popup_close),
                  new DialogInterface.OnClickListener() { 
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
                }
              });
              dismissProgress();
              final AlertDialog alert = builder.create();
              alert.show();
            }
          });
        } catch (ServiceException e) {
          // Any service failure shows one generic dialog, whatever the credential type.
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
              builder.setTitle(R.string.verification_service_failed_title);
              builder.setMessage(R.string.verification_service_failed_text);
              builder.setPositiveButton(getString(R.string.message_popup_close),
                  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }
              });
              dismissProgress();
              final AlertDialog alert = builder.create();
              alert.show();

            }
          });
        }
      }
    }).start();
  }
} 
/**
 * Each tab is keyed by its label text and shows the layout with the given view id as its content.
 */
private void setupTab(int view, int tabName) {

  String name = getString(tabName);
  View tabview = createTabView(mTabHost.getContext(), name);
  TabHost.TabSpec setContent = mTabHost.newTabSpec(name).setIndicator(tabview)
      .setContent(view);
  mTabHost.addTab(setContent);


}

private static View createTabView(final Context context, final String text) {
  // Inflated without a parent; the view is used as the tab's indicator through setIndicator.
  View view = LayoutInflater.from(context).inflate(R.layout.tab_background, null);
  TextView tv = (TextView) view.findViewById(R.id.tabsText);
  tv.setText(text);
  return view;

}

private void setBackgroundImage(Configuration config) {
  TabHost root = (TabHost) findViewById(android.R.id.tabhost);


  if (root != null && config != null) {
    // Orientation 2 is landscape in Configuration; every other value, including undefined, gets
    // the vertical background.
    if (config.orientation == 2) {
      root.setBackgroundResource(R.drawable.bg_horizontal);
    } else {
      root.setBackgroundResource(R.drawable.bg_vertical);

    }
  }


}

@Override
public boolean onMenuOpened(int featureId, Menu menu) {
  // Returning false keeps the options menu from opening on this screen.
  return false;
}

@Override
public void reload() {
}

@Override
public int getMenuResourceId() {
  return -1;
}
}
