/*
 * Adds a list of contacts to a conversation and returns the resulting conversation id to the
 * caller. The contacts and target id come from intent extras, or from saved state after
 * recreation, and the add request is sent from onResume through the conversation manager. The
 * activity is a conversation listener only while resumed, and it matches callbacks against its one
 * stored request, so results for other requests are ignored. Success finishes with RESULT_OK and
 * the id; failure shows a dialog that closes the screen.
 */
package com.obnezo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;

import java.util.ArrayList;
import java.util.List;

public class AddContactsActivity extends AppCompatActivity
        implements ConversationListener {

    private static final String TAG = "app_AddContactsActivity";

    private ArrayList<Contact> contacts;
    private String conversationId;

    /**
     * The single add request in flight, kept across recreation so a rotation does not send a
     * second add. Non-null means a request was sent and no matching callback has been handled yet.
     */
    private AppRequest request;
    private boolean paused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(getApplicationContext());

        setContentView(R.layout.addcontacts_activity);

        // Presets a cancelled result so that every exit except handleContactsAdded, including Up
        // and the error dialog, reports cancellation.
        setResult(RESULT_CANCELED, null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_addcontacts);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        setSupportActionBar(toolbar);

        // The "contacts" key marks state written by onSaveInstanceState; without it the values
        // come from the launching intent.
        if(savedInstanceState != null &&
                savedInstanceState.containsKey("contacts")){
            contacts = savedInstanceState.getParcelableArrayList("contacts");
            request = savedInstanceState.getParcelable("request");
            conversationId = savedInstanceState.getString("conversationid");
        } else {
            Intent intent = getIntent();

            contacts = intent.getParcelableArrayListExtra("contacts");
            conversationId = intent.getStringExtra("conversationid");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("contacts", contacts);
        outState.putParcelable("request", request);
        outState.putString("conversationid", conversationId);
    }

    @Override
    public void onPause(){
        super.onPause();

        paused = true;

        // The listener is removed here and re-added in onResume, so callbacks reach only a visible
        // activity; paused also drops any callback already on its way.
        ConversationManager cm = AppManager.getConversationManager();
        cm.removeListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        if(MainActivity.checkLoggedOut(getApplicationContext())){
            finish();
            return;
        }

        paused = false;

        ConversationManager cm = AppManager.getConversationManager();
        cm.addListener(this);

        // A stored request means the add was already sent, so its status is checked instead of
        // sending it again; only a resume with no stored request starts the add.
        if(request != null){
            handleRequest(request);
        } else {
            request =
                    cm.addContactsToConversation(conversationId, contacts);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean val = false;

        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                val = true;

                break;
            default:
                val = super.onOptionsItemSelected(item);

                break;
        }

        return val;
    }

    @Override
    public void onConversationRequestFinished(AppRequest request, Bundle values) {
        if(paused){
            return;
        }

        if(request.equals(this.request) == false){
            return;
        }

        // The returned id comes from the request's result bundle, not from the id the activity was
        // started with.
        String id = values.getString("result_conversationid");
        this.request = null;

        handleContactsAdded(id);
    }

    @Override
    public void onConversationRequestFailed(AppRequest request, RequestError error) {
        if(paused){
            return;
        }

        // When logged out, no dialog is shown and the request stays stored.
        if(MainActivity.checkLoggedOut(this)){
            return;
        }

        if(request.equals(this.request) == false){
            return;
        }

        this.request = null;

        showErrorDialog(R.string.app_dialog_conversation_addcontacts_failed);
    }

    /**
     * Only request outcomes matter to this screen; store and message events are ignored.
     */
    @Override
    public void onConversationStored(Conversation conversations) {

    }

    @Override
    public void onConversationDeleted(String conversationId) {

    }

    @Override
    public void onMessagesStored(String conversationId, List<ChatMessage> messages) {

    }

    @Override
    public void onMessagesDeleted(List<String> messageIds) {

    }

    @Override
    public void onMessageReplaced(String tmpId, ChatMessage newMessage) {

    }

    @Override
    public void onMessageStateChanged(String conversationId, String messageId, ChatMessage.ChatMessageStatus status) {

    }

    private void handleContactsAdded(String conversationId){
        Intent data = new Intent();
        data.putExtra("conversationid", conversationId);

        setResult(RESULT_OK, data);
        finish();
    }

    private void showErrorDialog(int errMsg){

        // Both the close button and cancelling the dialog finish the activity, leaving the
        // cancelled result set in onCreate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);

        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.show();
    }

    private void handleRequest(AppRequest request){
        ConversationManager cm = AppManager.getConversationManager();

        int reqStatus = cm.getRequestStatus(request.id);

        // A status of 1 finishes the activity with the preset cancelled result; any other status
        // keeps it open, waiting for a listener callback.
        switch(reqStatus){
            case 1:
                finish();
                break;
            default:

                break;
        }
    }
}
