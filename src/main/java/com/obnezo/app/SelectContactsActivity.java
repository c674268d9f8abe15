package com.obnezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.Contact;

import java.util.ArrayList;

/**
 * Allows the user to select one or more contacts/devices
 * The action can be either ACTION_CREATE_CONVERSATION or ACTION_ADD_CONTACTS.<br/>
 * Extras:
 * <ul>
 * <li>ACTION_CREATE_CONVERSATION<br/>No extras</li>
 * <li>ACTION_ADD_CONTACTS<br/>conversationid The conversation to add the contacts to</li>
 * </ul>
 */
public class SelectContactsActivity extends AppCompatActivity implements SelectContactsFragmentParent {

    /**
     * Debugging tag
     */
    private static final String TAG = "app_SelectContactsActivity";

    /**
     * Action to create a conversation with the selected contacts
     */
    public static final int ACTION_CREATE_CONVERSATION = 0x10;

    /**
     * Action to add selected contacts to the specified conversation
     */
    public static final int ACTION_ADD_CONTACTS = 0x11;

    /**
     * Fragment key for select contacts fragment
     */
    private static final String FRAGMENT_SELECT_CONTACTS = "selectcontacts";

    /**
     * The action to perform
     */
    private int action;

    /**
     * Conversation to add contacts to (if action is ACTION_ADD_CONTACTS)
     */
    private String conversationId;

    /**
     * List of contacts already added to conversation (if action is ACTION_ADD_CONTACTS)
     */
    private ArrayList<Contact> originalContacts;

    /**
     * Selector at top of activity, showing the number of selected contacts
     */
    private View selector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(getApplicationContext());

        setContentView(R.layout.select_contacts_activity);
        // The result defaults to cancelled, so leaving by back or through checkLoggedOut reports
        // no conversation.
        setResult(RESULT_CANCELED);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);

        setSupportActionBar(toolbar);

        // Initially no contact selected
        selector = findViewById(R.id.selector);
        RadioButton rb = (RadioButton) selector.findViewById(R.id.selector_left);
        rb.setText(R.string.app_contacts_selector_left);
        // The counter starts at 0 until the fragment reports a selection.
        setSelectedCounter(0);

        // Saved state takes priority over the intent. onSaveInstanceState always writes
        // "conversationid", even when it is null, so any saved bundle takes this branch.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("conversationid")) {
            conversationId = savedInstanceState.getString("conversationid");
            originalContacts = savedInstanceState.getParcelableArrayList("original_contacts");
            action = savedInstanceState.getInt("action");
        } else {
            Intent intent = getIntent();
            conversationId = intent.getStringExtra("conversationid");
            originalContacts = intent.getParcelableArrayListExtra("original_contacts");
            // If no action extra is given, the action defaults to ACTION_CREATE_CONVERSATION.
            action = intent.getIntExtra("action", ACTION_CREATE_CONVERSATION);
        }

        showSelectContactsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The login check runs on every resume, and the activity finishes if the user is logged
        // out.
        checkLoggedOut();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("conversationid", conversationId);
        savedInstanceState.putParcelableArrayList("original_contacts", originalContacts);
        savedInstanceState.putInt("action", action);
    }

    /**
     * Displays the select contacts fragment
     */
    private void showSelectContactsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // After recreation the existing fragment is found by tag and reused, so a second instance
        // is not added.
        Fragment cf = fm.findFragmentByTag(FRAGMENT_SELECT_CONTACTS);
        if (cf == null) {
            cf = new SelectContactsFragment();
        }

        ft.replace(R.id.fragment_container, cf, FRAGMENT_SELECT_CONTACTS);
        ft.commit();
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public void notifyFinished(String conversationId) {
        Intent intent = new Intent();

        // A null id reports cancelled with no data; otherwise the id is returned with RESULT_OK.
        if (conversationId != null) {
            intent.putExtra("conversationid", conversationId);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, null);
        }
        finish();
    }

    @Override
    public boolean checkLoggedOut() {
        boolean val = false;
        // This returns true after calling finish, so callers can stop any further work.
        if (MainActivity.checkLoggedOut(this)) {
            val = true;
            finish();
        }
        return val;
    }

    @Override
    public void setSelectedCounter(int size) {
        String val = getResources().getString(R.string.app_contacts_selector_right);

        RadioButton rb = (RadioButton) selector.findViewById(R.id.selector_right);
        // The resource string is a format pattern that takes the count as its only argument.
        rb.setText(String.format(val, size));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                FragmentManager fm = getSupportFragmentManager();
                // The Up button behaves the same as the back button.
                super.onBackPressed();
                val = true;
                break;
            default:
                val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    @Override
    public ArrayList<Contact> getOriginalContacts() {
        return originalContacts;
    }
}
