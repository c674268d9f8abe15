/*
 * Hosts the chat fragment for one conversation and acts as its ChatFragmentParent, giving it the
 * conversation id, title control, back handling and keyboard measurements. The id and title come
 * from saved state or from the launching intent, and an empty id exits at once. A new intent for a
 * different conversation replaces the id and title and shows the fragment again. Tracking sessions
 * follow onStart and onStop, and keyboard heights come from a KeyboardHandler attached to the
 * fragment layout.
 */
package com.obnezo.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.app.util.KeyboardHandler;
import com.obnezo.app.util.OnBackPressedListener;
import com.obnezo.sdk.app.AppManager;

public class ChatActivity extends AppCompatActivity
        implements ChatFragmentParent {

    private static final String TAG = "app_ChatActivity";

    private static final String FRAGMENT_MESSAGING = "messaging";

    /**
     * Saved together with conversationId so that recreation restores the same chat.
     */
    private String title;
    private String conversationId;

    private OnBackPressedListener listener;
    private KeyboardHandler keyboardHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(getApplicationContext());
        TrackingHandler.init(this);

        setContentView(R.layout.chat_activity);

        // The "conversationid" key marks state saved by onSaveInstanceState; otherwise both values
        // come from the intent.
        if(savedInstanceState != null &&
                savedInstanceState.containsKey("conversationid")){
            conversationId = savedInstanceState.getString("conversationid");
            title = savedInstanceState.getString("title");
        } else {
            Intent intent = getIntent();

            conversationId = intent.getStringExtra("conversationid");
            title = intent.getStringExtra("title");
        }

        // notifyError navigates up and finishes, so the rest of setup, including the keyboard
        // handler, is skipped.
        if(TextUtils.isEmpty(conversationId)) {
            notifyError();

            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.back_arrow);

        setSupportActionBar(toolbar);

        showChatFragment();

        keyboardHandler = new KeyboardHandler(this
                , findViewById(R.id.fragment_layout));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // keyboardHandler is null when onCreate returned early for an empty id.
        if(keyboardHandler != null) {
            keyboardHandler.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("conversationid", conversationId);
        outState.putString("title", title);
    }

    @Override
    public void onNewIntent(Intent intent) {
        String conversationId = intent.getStringExtra("conversationid");
        String title = intent.getStringExtra("title");

        // Only an intent carrying both extras for a different conversation switches the chat. For
        // example, with "a" showing, an intent with "b" and a title switches, while one with "a"
        // or with no title does nothing.
        if(conversationId != null && title != null &&
                !this.conversationId.equals(conversationId)) {

            this.conversationId = conversationId;

            setTitle(title);

            showChatFragment();
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        TrackingHandler.startSession(this);
    }

    @Override
    public void onStop(){
        super.onStop();

        TrackingHandler.endSession(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        // When logged out the activity finishes here, and logging and keyboard setup are skipped.
        if(checkLoggedOut()) {
            return;
        }

        TrackingHandler.log("Chat View");

        setTitle(title);

        Handler handler = new Handler();

        // initialize the keyboard handler after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                keyboardHandler.init();
            }
        }, 200);
    }

    private void showChatFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fragment;

        // A fragment already registered under the tag is reused rather than recreated.
        fragment = fragmentManager.findFragmentByTag(FRAGMENT_MESSAGING);

        if(fragment == null) {
            fragment = new ChatFragment();
        }

        transaction.replace(R.id.fragment_container, fragment, FRAGMENT_MESSAGING);
        transaction.commit();
    }

    @Override
    public void setTitle(String title) {
        // Stored so that onSaveInstanceState and onResume reuse the latest title.
        this.title = title;

        getSupportActionBar().setTitle(this.title);
    }

    @Override
    public void onBackPressed(){
        // The registered listener gets the first chance; when there is none, or it returns false,
        // Back navigates up to the parent activity instead of the default back behaviour.
        if (listener == null || !listener.onBackPressed()) {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean val = false;

        switch(item.getItemId()){
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);

                val = true;

                break;
            default:
                val = super.onOptionsItemSelected(item);

                break;
        }

        return val;
    }

    @Override
    public void notifyError() {
        // Used by onCreate on an empty id and available to the fragment; it navigates up and also
        // finishes this activity.
        NavUtils.navigateUpFromSameTask(this);
        finish();
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        this.listener = listener;
    }

    @Override
    public KeyboardHandler getKeyboardHandler() {
        return keyboardHandler;
    }

    @Override
    public int getKeyboardHeight() {
        int height;

        // Portrait uses the portrait measurement; every other orientation value, including
        // undefined, uses the landscape one.
        switch(keyboardHandler.getScreenOrientation()) {
            case Configuration.ORIENTATION_PORTRAIT:
                height = keyboardHandler.getPortraitHeight();
                break;
            default:
                height = keyboardHandler.getLandscapeHeight();
                break;
        }

        return height;
    }

    @Override
    public int getTrayHeight() {
        int height;

        switch(keyboardHandler.getScreenOrientation()) {
            case Configuration.ORIENTATION_PORTRAIT:
                height = keyboardHandler.getLastPortraitHeight();

                // A last height of 0 falls back to the dimension resource for that orientation,
                // truncated to int.
                if(height == 0) {
                    height = (int) getResources().getDimension(R.dimen.keyboard_height_portrait);
                }

                break;
            default:
                height = keyboardHandler.getLastLandscapeHeight();

                if(height == 0) {
                    height = (int) getResources().getDimension(R.dimen.keyboard_height_landscape);
                }

                break;
        }

        return height;
    }

    @Override
    public boolean checkLoggedOut() {
        boolean val = false;

        // Returns true and finishes when logged out, so callers can stop their own work.
        if(MainActivity.checkLoggedOut(this)) {
            val = true;

            finish();
        }

        return val;
    }
}
