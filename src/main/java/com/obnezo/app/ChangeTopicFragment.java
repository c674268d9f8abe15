/*
 * Edits a conversation's topic inside a host activity that supplies the conversation id, avatar
 * URL and logout check through ConvSettingsFragmentParent. The host's action button and the Done
 * key both send the trimmed topic as an update request through the conversation manager. The
 * fragment listens for conversation callbacks only while resumed. A matching success passes the
 * new topic to the host and shows a toast, while a failure shows a warning. Pending state is reset
 * on every resume.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;

import java.util.List;

public final class ChangeTopicFragment extends Fragment
        implements ConversationListener{

    @SuppressWarnings("unused")
    private static final String TAG = "app_ChangeTopicFragment";

    /**
     * The outstanding update request; while it is non-null, further submissions are ignored.
     */
    private AppRequest changeRequest;
    /**
     * The topic sent with changeRequest, kept so the success callback reports exactly what was
     * saved.
     */
    private String newTopic;
    private boolean paused;

    private ConvSettingsFragmentParent fragmentParent;

    private TopAvatarHandler avatarHandler;

    public ChangeTopicFragment() {

    }

    /**
     * Takes no arguments; the conversation details come from the host after attach.
     */
    public static ChangeTopicFragment newInstance() {
        ChangeTopicFragment fragment = new ChangeTopicFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.changetopic_fragment, container, false);

        avatarHandler = new TopAvatarHandler(v);

        // The action button is looked up in the activity's layout, not in this fragment's view, so
        // the host must contain R.id.button_action.
        Button actionButton = (Button)getActivity().findViewById(R.id.button_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonAction();
            }
        });

        EditText editText = (EditText) v.findViewById(R.id.topic);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleButtonAction();
                    handled = true;
                }
                return handled;
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host does not implement
        // ConvSettingsFragmentParent.
        fragmentParent = (ConvSettingsFragmentParent)activity;
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;

        ConversationManager cm = AppManager.getConversationManager();
        cm.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When logged out, no listener is added and paused keeps its previous value.
        if(MainActivity.checkLoggedOut(getActivity())){
            return;
        }

        // Any request sent before the pause is forgotten here, so its late callback no longer
        // matches and a new submission is allowed.
        changeRequest = null;
        newTopic = null;

        paused = false;

        ConversationManager cm = AppManager.getConversationManager();
        cm.addListener(this);

        avatarHandler.setBackground(true);
        avatarHandler.setAvatar(getActivity(), fragmentParent.getAvatarUrl());
    }

    @Override
    public void onConversationRequestFinished(AppRequest request, Bundle values) {
        if(paused){
            return;
        }

        if(request.equals(changeRequest) == false){
            return;
        }

        changeRequest = null;

        // The host is told first, then the toast confirms the save.
        fragmentParent.onChangeTopicFinished(newTopic);

        Toast.makeText(getActivity(), R.string.app_toast_topic_saved,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConversationRequestFailed(AppRequest request, RequestError error) {
        if(paused){
            return;
        }

        // The host's logout check decides here; when it reports logged out, no warning is shown
        // and the request stays stored.
        if(fragmentParent.checkLoggedOut()){
            return;
        }

        if(request.equals(changeRequest) == false){
            return;
        }

        // Clearing the request before the warning lets the user submit again after closing the
        // dialog.
        changeRequest = null;

        showWarningDialog(R.string.app_dialog_conversation_topic_failed);
    }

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

    private void handleButtonAction(){
        if(paused){
            return;
        }

        // Blocks duplicate submissions while an update is outstanding.
        if(changeRequest != null){
            return;
        }

        EditText topicEdit = (EditText)getView().findViewById(R.id.topic);
        String topic = topicEdit.getText().toString().trim();

        // A topic of only spaces trims to empty and is rejected.
        if(topic.length() == 0){
            showWarningDialog(R.string.app_dialog_conversation_topic_empty);
            return;
        }

        newTopic = topic;

        ConversationManager cm = AppManager.getConversationManager();
        changeRequest =
                cm.updateConversationTopic(fragmentParent.getConversationId(), topic);
    }

    /**
     * Both handlers are empty: the dialog just closes and leaves the typed topic in place for
     * editing.
     */
    private void showWarningDialog(int msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);

        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        builder.show();
    }
}
