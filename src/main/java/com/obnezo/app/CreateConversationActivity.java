/*
 * Creates a conversation with the contacts passed in the intent and returns its id to the caller.
 * With a single contact the request is sent on resume without a topic; with more, the user must
 * first enter a topic that is not empty. The pending AppRequest survives recreation, and on resume
 * its status decides whether to keep waiting or close. Results arrive through ConversationListener
 * callbacks, which are registered only between onResume and onPause, and only this screen's own
 * request leads to RESULT_OK with the new id.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class CreateConversationActivity extends AppCompatActivity implements ConversationListener {
  private static final String TAG = "app_CreateConversationActivity";
  private ArrayList<Contact> contacts;
  private AppRequest request;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppManager.getInstance().init(getApplicationContext());
    setContentView(R.layout.createconversation_activity);
    // Set to cancelled up front, so any finish other than a successful create reports
    // RESULT_CANCELED.
    setResult(Activity.RESULT_CANCELED, null);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.app_title_create_conversation);
    toolbar.setNavigationIcon(R.drawable.back_arrow);
    setSupportActionBar(toolbar);
    Button button = (Button) findViewById(R.id.button_create);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleCreateButton();
      }
    });

    EditText editText = (EditText) findViewById(R.id.topic);
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Pressing Done on the keyboard does the same as the create button.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          handleCreateButton();
          handled = true;
        }
        return handled;
      }
    });

    // The "contacts" key marks saved state; the request restored with it is null if nothing was
    // pending.
    if (savedInstanceState != null && savedInstanceState.containsKey("contacts")) {
      contacts = savedInstanceState.getParcelableArrayList("contacts");
      request = savedInstanceState.getParcelable("request");
    } else {
      contacts = getIntent().getParcelableArrayListExtra("contacts");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putParcelableArrayList("contacts", contacts);
    savedInstanceState.putParcelable("request", request);
  }

  @Override
  public void onPause() {
    super.onPause();
    ConversationManager cm = AppManager.getConversationManager();
    // Pairs with addListener in onResume, so no callbacks arrive while the activity is paused.
    cm.removeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // A logged-out user closes the screen before any listener is added or any request is sent.
    if (MainActivity.checkLoggedOut(getApplicationContext())) {
      finish();
    } else {
      ConversationManager cm = AppManager.getConversationManager();
      cm.addListener(this);
      // A stored request is checked instead of being sent again, so a resume or recreation does
      // not create a second conversation.
      if (request != null) {
        handleRequest(request);
      } else {
        if (contacts.size() == 1) {
          // if creating a conversation with a single user, the conversation topic is optional.
          createConversation(null);
        } else {
          // otherwise wait
          setLoading(false);
        }
      }
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean val = false;

    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        val = true;
        break;

      default:
        val = super.onOptionsItemSelected(item);
    }

    return val;
  }

  @Override
  public void onConversationRequestFinished(AppRequest request, Bundle result) {
    // TODO: the request check is not really needed since we only have one usage for create
    // if we add other usages, we need to add some flag to the request (like the conversation id)
    // so we could identify them when reporting success or failures.
    if (request.equals(this.request)) {
      String id = result.getString("result_conversationid");
      // Cleared before finishing, so a later resume does not check a request that has already
      // completed.
      this.request = null;
      handleConversationCreated(id);
    }
  }

  @Override
  public void onConversationRequestFailed(AppRequest request, RequestError error) {
    // Only the create request sent from here is reported. When logged out, no dialog is shown;
    // the next resume's login check closes the activity.
    if (request.equals(this.request) && !MainActivity.checkLoggedOut(this)) {
      showErrorDialog(R.string.app_dialog_conversation_create_failed, true);
    }
  }

  @Override
  public void onConversationStored(Conversation conversations) {

  }

  @Override
  public void onConversationDeleted(String conversationId) {

  }

  @Override
  public void onMessagesStored(String conversationId, List<ChatMessage> conversationMessages) {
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

  private void handleCreateButton() {
    TextView tv = (TextView) findViewById(R.id.topic);
    String str = tv.getText().toString().trim();
    // The topic is trimmed, so input made only of spaces counts as empty and shows an error that
    // leaves the screen open.
    if (str.length() == 0) {
      showErrorDialog(R.string.app_dialog_conversation_empty_topic, false);
    } else {
      createConversation(str);
    }
  }

  private void handleConversationCreated(String conversationId) {
    Intent intent = new Intent();
    intent.putExtra("conversationid", conversationId);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * topic is null in the single-contact case. The returned request is stored so the callbacks and
   * onResume can recognise it.
   */
  private void createConversation(String topic) {
    setLoading(true);
    ConversationManager cm = AppManager.getConversationManager();
    request = cm.createConversation(contacts, topic);
  }

  private void showErrorDialog(int msgId, final boolean finish) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(msgId);
    builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // finish is true only for a failed create; the empty-topic error just closes the dialog.
        // The button and a cancel behave the same way.
        if (finish) {
          finish();
        }
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        if (finish) {
          finish();
        }
      }
    });
    builder.show();
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard only when it is accepting input and some view has focus, because the
    // window token comes from that view.
    if (imm != null && imm.isAcceptingText()) {
      View view = getCurrentFocus();
      if (view != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  private void handleRequest(AppRequest request) {
    ConversationManager cm = AppManager.getConversationManager();
    int status = cm.getRequestStatus(request.id);
    switch (status) {
      // Status 0 keeps the loading view. Statuses 1 to 3 close the activity with whatever result
      // is set. Any other value changes nothing.
      case 0:
        setLoading(true);
        break;
      case 1:
      case 2:
      case 3:
        finish();
        break;
    }
  }

  /**
   * Switches between the progress bar and the content; showing the progress bar also hides the
   * keyboard.
   */
  private void setLoading(boolean val) {
    View progressBar = findViewById(R.id.progressbar);
    View content = findViewById(R.id.content);

    if (val) {
      hideKeyboard();
      content.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.GONE);
      content.setVisibility(View.VISIBLE);
    }
  }
}
