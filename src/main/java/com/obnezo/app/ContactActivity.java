/*
 * Shows one contact in a fragment. The title, lookup key and contact id come from saved state
 * after recreation or from the launching intent. They are kept across recreation and served to the
 * fragment through the parent interface. Each resume re-checks login and closes the screen if
 * logged out, and errors reported by the fragment also close it.
 */
package com.obnezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;

import com.obnezo.sdk.app.AppManager;

/**
 * Hosts the contact fragment for a single contact.
 */
public class ContactActivity extends AppCompatActivity implements ContactFragmentParent {
	private static final String TAG = "app_ContactActivity";
    private static final String FRAGMENT_CONTACT = "contact";
    private String title;
    private String lookupKey;
    private long contactId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which window features require.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        AppManager.getInstance().init(getApplicationContext());
        setContentView(R.layout.contact_activity);
        // Saved state is used only when it contains the lookup key. Otherwise the intent is read,
        // with the contact id defaulting to 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("lookupkey")) {
            title = savedInstanceState.getString("title");
            lookupKey = savedInstanceState.getString("lookupkey");
            contactId = savedInstanceState.getLong("contactid");
        } else {
        	Intent intent = getIntent();
        	title = intent.getStringExtra("title");
        	lookupKey = intent.getStringExtra("lookupkey");
        	contactId = intent.getLongExtra("contactid", 0);
        }
        // A missing title becomes empty, so the toolbar never receives null.
        if (TextUtils.isEmpty(title)) title = "";
    	Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    	toolbar.setTitle(title);
    	toolbar.setNavigationIcon(R.drawable.actionbar_back);
        setSupportActionBar(toolbar);
        
        showContactFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkLoggedOut();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("lookupkey", lookupKey);
        outState.putLong("contactid", contactId);
    }

    private void showContactFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Reusing the fragment found by tag keeps the existing instance after recreation instead
        // of creating a second one.
        Fragment f = fm.findFragmentByTag(FRAGMENT_CONTACT);
        if (f == null) {
            f = new ContactFragment();
        }
        ft.replace(R.id.fragment_container, f, FRAGMENT_CONTACT);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Back is passed on only when there is no fragment back-stack entry; otherwise the press
        // is consumed without popping.
        if (fm.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
        // The toolbar's up button behaves like back and always reports the item as handled.
        case android.R.id.home:
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() == 0) {
                super.onBackPressed();
            }
            b = true;
            break;
        default:
            b = super.onOptionsItemSelected(item);
        }
        return b;
    }

	@Override
	public boolean checkLoggedOut() {
		boolean b = false;
		if (MainActivity.checkLoggedOut(this)) {
			finish();
			b = true;
		}
		return b;
	}

	@Override
	public String getLookupKey() {
		return lookupKey;
	}

	@Override
	public long getContactId() {
		return contactId;
	}

	@Override
	public void setTitle(String title) {
		// Stored so the new title is written in onSaveInstanceState and restored with the
		// activity.
		this.title = title;
	    getSupportActionBar().setTitle(title);
	}

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void notifyError() {
        finish();
    }
}
