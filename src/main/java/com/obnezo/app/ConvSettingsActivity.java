/*
 * Hosts a conversation settings screen that switches one container between a settings fragment and
 * a topic-editing fragment. Conversation id, title, group flag and avatar URL come from saved
 * state or the launching intent, and a non-null avatar URL opens the topic fragment first. Opening
 * the topic fragment hides the settings fragment and pushes one back-stack entry. Back, the home
 * button and onChangeTopicFinished pop that entry, clear the URL, hand the topic to the settings
 * fragment and restore the shared action button.
 */
package com.obnezo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.obnezo.sdk.app.AppManager;

public class ConvSettingsActivity extends AppCompatActivity implements ConvSettingsFragmentParent {
    private static final String TAG = "app_ConvSettingsActivity";
    private static final String FRAGMENT_TOPIC = "topic";
    private static final String FRAGMENT_SETTINGS = "settings";

    private String title;
    private boolean isGroup;
    private String conversationId;
    private String avatarUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(getApplicationContext());

        setContentView(R.layout.conv_settings_activity);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setNavigationIcon(R.drawable.actionbar_back);
        setSupportActionBar(tb);

        // Saved state is used only when it holds the conversation id key; otherwise intent extras
        // are read, with the group flag defaulting to false.
        if (savedInstanceState != null && savedInstanceState.containsKey("conversationid"))    {
            title = savedInstanceState.getString("title");
            conversationId = savedInstanceState.getString("conversationid");
            isGroup = savedInstanceState.getBoolean("isgroup");
            avatarUrl = savedInstanceState.getString("url");
        } else {
            final Intent intent = getIntent();
            title = intent.getStringExtra("title");
            conversationId = intent.getStringExtra("conversationid");
            avatarUrl = intent.getStringExtra("url");
            isGroup = intent.getBooleanExtra("isgroup", false);
        }

        // A non-null avatar URL marks topic editing as active. It is saved and cleared on finish,
        // so a screen recreated during editing reopens the topic fragment.
        if (avatarUrl != null)  {
            showChangeTopicFragment(avatarUrl);
        } else  {
            showSettingsFragment();
        }
    }

    @Override
    public void onResume()    {
        super.onResume();

        checkLoggedOut();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("conversationid", conversationId);
        savedInstanceState.putString("title", title);
        savedInstanceState.putBoolean("isgroup", isGroup);
        savedInstanceState.putString("url", avatarUrl);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // An empty back stack means the settings view is showing, so the activity closes.
        // Otherwise the topic fragment is open and back cancels it with a null topic.
        if (fm.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }  else {
            onChangeTopicFinished(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        switch (item.getItemId()) {
            // The toolbar home button follows the same rule as onBackPressed.
            case android.R.id.home: {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                }  else {
                    onChangeTopicFinished(null);
                }
                val = true;
                break;
            }
            default:
                val = super.onOptionsItemSelected(item);
                break;
        }
        return val;
    }

    /**
     * A null topic means cancel: the title and action bar stay as they were. The avatar URL is
     * still cleared, the keyboard hidden and the topic entry popped.
     */
    public void onChangeTopicFinished(String topic)    {
        avatarUrl = null;
        if (topic != null)  {
            title = topic;
            ActionBar ab = getSupportActionBar();
            ab.setTitle(topic);
        }
        hideKeyboard();

        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
        // The settings fragment gets the result even when it is null. The cast holds because
        // showSettingsFragment only stores a ConvSettingsFragment under this tag.
        Fragment cf = fm.findFragmentByTag(FRAGMENT_SETTINGS);
        if (cf != null) {
            ((ConvSettingsFragment) cf).onChangeTopicFinished(topic);
        }
        setSettingsActionButton();
    }

    public void showChangeTopicFragment(String avatarUrl)    {
        this.avatarUrl = avatarUrl;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // An existing topic fragment is reused by tag, so repeated calls never add a second one.
        Fragment af = fm.findFragmentByTag(FRAGMENT_TOPIC);
        if (af == null) {
            af = new ChangeTopicFragment();
            ft.add(R.id.fragment_container, af, FRAGMENT_TOPIC);
        }

        Fragment mf = fm.findFragmentByTag(FRAGMENT_SETTINGS);
        if (mf != null) {
            ft.hide(mf);
        }

        // An entry is pushed only when the stack is empty, so it never exceeds one. Two calls in a
        // row still leave a count of 1, and a single pop returns to settings.
        if (fm.getBackStackEntryCount() == 0) {
            ft.addToBackStack(FRAGMENT_TOPIC);
        }

        ft.show(af);
        ft.commit();
        setChangeTopicActionButton();
    }

    public boolean isGroup()    {
        return isGroup;
    }

    public String getConversationId()    {
        return conversationId;
    }

    public String getAvatarUrl()    {
        return avatarUrl;
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar ab = getSupportActionBar();
        // The title is set again on every start, so a topic saved earlier and restored from state
        // shows in the action bar.
        ab.setTitle(title);
    }

    private void setSettingsActionButton()    {
        // One action button serves both views. It is visible only for group conversations and
        // reads rename here, while the topic view labels it save.
        final Button ab = (Button) findViewById(R.id.button_action);
        if (isGroup()) {
            ab.setVisibility(View.VISIBLE);
        }  else {
            ab.setVisibility(View.GONE);
        }
        ab.setText(R.string.app_button_rename);
    }

    private void setChangeTopicActionButton()    {
        final Button ab = (Button) findViewById(R.id.button_action);
        if (isGroup()) {
            ab.setVisibility(View.VISIBLE);
        } else {
            ab.setVisibility(View.GONE);
        }
        ab.setText(R.string.app_button_save);
    }

    /**
     * Runs on every resume. It finishes the activity and returns true when MainActivity reports
     * the user logged out.
     */
    public boolean checkLoggedOut() {
        boolean val = false;
        if (MainActivity.checkLoggedOut(this))  {
            val = true;
            ConvSettingsActivity.this.finish();
        }
        return val;
    }

    private void showSettingsFragment()    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment cf = fm.findFragmentByTag(FRAGMENT_SETTINGS);
        if (cf == null) {
            cf = new ConvSettingsFragment();
        }
        // The fragment is found again by tag and put back with replace, so the container holds
        // only the settings fragment.
        ft.replace(R.id.fragment_container, cf, FRAGMENT_SETTINGS);
        ft.commit();

        setSettingsActionButton();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden only when it is accepting text and a view has focus, because
        // hiding it needs that view's window token.
        if (imm != null && imm.isAcceptingText())   {
            View iv = getCurrentFocus();
            if (iv != null) {
                imm.hideSoftInputFromWindow(iv.getWindowToken(), 0);
            }
        }
    }
}
