package com.obmeza.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.activity.dialogs.MessageDeliveryDialog;
import com.obmeza.android.adapters.ContactAdapter;
import com.obmeza.android.adapters.ContactQueryAdapter;
import com.obmeza.android.backgroundTasks.GetPlaceBackgroundTask;
import com.obmeza.android.dialogs.InviteDialog;
import com.obmeza.android.sync.FacebookManager;
import com.obmeza.android.utils.UIUtils;
import com.obmeza.android.views.ContactListItemView;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.NotifyObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Creates a new conversation or adds people to an existing one.  The user picks the people to chat with and
 * optionally a shared photo or place.  When done, the request is queued and the conversationId is returned as the
 * Activity result.
 *
 * Response Intent has conversationid extra.
 * 
 */
public class NewConversationAddPeopleActivity extends TalnoRioActivity
    implements GetPlaceBackgroundTask.GetPlaceResponder {

  /**
   * Tag for the warning that setPhotoView logs when a shared photo cannot be read.
   */
  static final String LOG_TAG = "TalnoRio.NewConversationAddPeopleActivity";

  /**
   * Intent extra and argument keys.
   */
  protected static final String USER_IDS = "user_ids";
  protected static final String PHONES = "phones";
  public static final String TEXT_EXTRA = "text_extra";
  /**
   * Key in dialogArgs for the raw comma-separated error list that onCreateDialog splits into
   * code,id pairs; addToConversationCallFailed stores it there just before calling showDialog.
   */
  public static final String ERROR_LIST = "ERROR_LIST";
  public static final String PLACE_EXTRA = "place_extra";
  public static final String PERSON_ID_EXTRA = "person_id_extra";
  /**
   * When this extra is present, onCreate fetches the place in the background and setUpViews
   * attaches the place footer; only whether the extra exists matters for the footer.
   */
  public static final String PLACE_ID_EXTRA = "place_id_extra";
  /**
   * Username of a person to preselect; onCreate turns it into a recipient whose id is "login_"
   * plus the username.
   */
  public static final String PERSON_EXTRA = "person_extra";
  /**
   * Only the presence of this extra is tested. It selects add mode: the header and button text,
   * the Flurry event, the done handler and the Facebook exclusion in autocomplete all follow from
   * it.
   */
  public static final String ADD_TO_CONVERSATION = "ADD_TO_CONVERSATION";
  public static final String IS_SUBDIALOG_EXTRA = "is_subdialog_extra";

  /**
   * Set by gotPlace and passed, cast to Place, into createConversation; it stays null when no
   * place id was supplied or the fetch has not returned yet.
   */
  private IPlace place;

  /**
   * Checked locally only in requestAddToConversation, against the combined count of user ids,
   * phones and emails. For example, 20 list entries plus 6 typed addresses gives 26, which is over
   * 25, so the request is refused with a growl. Creation relies on the server's SIZE_EXCEEDED
   * error instead.
   */
  protected static final int MAX_CONVERSATION_SIZE = 25;

  /**
   * Request code for ContactsListActivity; its result carries the chosen ids in the
   * "contacts_extra" string list, which onActivityResult converts into recipients.
   */
  public static final int REQUEST_ADD_PEOPLE = 1;

  /**
   * An OK result for this code is passed straight on as this activity's own result before it
   * finishes.
   */
  protected static final int REQUEST_COMPOSE_MESSAGE = 2;

  /**
   * The photo picker started by the footer's replace button returns under this code, and its data
   * URI replaces photoUri.
   */
  protected static final int REQUEST_CHOOSE_PHOTO_FROM_LIBRARY = 3;
  /**
   * Used both when starting Facebook authorization and when routing its result, including a
   * cancelled one, back to the Facebook manager.
   */
  private static final int REQUEST_FACEBOOK_AUTHORIZATION = 4;

  protected static final int REQUEST_PICK_PLACE = 0;

  /**
   * Dialog ids for onCreateDialog. The partial-failure ids are derived as base + 1, so creation
   * uses 1 and 2, adding uses 3 and 4, and ALL_USERS_ALREADY_IN_CONVERSATION takes 5. The values
   * must stay distinct because the switch there keys on them.
   */
  protected static final int FAILED_CREATING_CONVERSATION_DIALOG = 1;

  protected static final int FAILED_ADDING_TO_CONVERSATION_DIALOG = 3;

  protected static final int PARTIALLY_FAILED_CREATING_CONVERSATION_DIALOG = FAILED_CREATING_CONVERSATION_DIALOG + 1;
  protected static final int PARTIALLY_FAILED_ADDING_TO_CONVERSATION_DIALOG = FAILED_ADDING_TO_CONVERSATION_DIALOG + 1;

  protected static final int ALL_USERS_ALREADY_IN_CONVERSATION = 5;

  /**
   * Footer showing the shared photo. It is inflated in every mode so its views can be wired, but
   * it is added to the list only for EXTRA_STREAM launches; setPhotoView fills it.
   */
  private View photoBox;
  /**
   * Footer showing the place. It is added only for PLACE_ID_EXTRA launches and filled by gotPlace.
   */
  private View placeBox;
  protected Map<String, Person> contactHash;
  /**
   * Free-text recipient field. Besides driving autocomplete, its whole content is split on commas
   * by both request methods and added to the recipients taken from the list.
   */
  protected AutoCompleteTextView toText;
  private ListView toList;
  /**
   * Holds the chosen recipients and is the single source for them: isAllMembersFree,
   * hasFacebookContacts, both request methods and the failure handlers all read its people list,
   * and its data-set observer enables or disables the done button.
   */
  private ContactAdapter contactAdapter;
  private ImageView photoView;
  private TalnoRioApplication app;
  /**
   * Assigned near the end of setUpViews, after the text watcher that touches it is registered;
   * that watcher only runs on a text change, and the first one comes after setUpViews returns.
   */
  private Button done;
  /**
   * Transaction id of the request this screen is waiting for. It starts at -999, which differs
   * from the receiver's -1 default for a missing extra, so no broadcast matches before a request
   * has been queued.
   */
  private long pendingTxid = -999;

  /**
   * If true, create a new conversation.  Otherwise add to an existing one.
   */
  private boolean operationCreate = false;

  /**
   * Dispatches queue notifications for pendingTxid. A CREATED notice in add mode counts as a
   * successful add. A QUEUED notice counts as success in create mode, using the conversation id
   * the notice carries, but in add mode it finishes with RESULT_CANCELED. Any other action code
   * falls through to dismissProgress alone.
   */
  private BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // The -1 default means a broadcast without a transaction extra cannot match the initial
      // pendingTxid.
      long trid = intent.getLongExtra(NotifyObject.NOTIFICATION_EXTRA_TXID, -1);

      // Broadcasts for any other transaction are ignored entirely, including the progress
      // dismissal at the end.
      if( trid == pendingTxid) {
        String conversationid = intent.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");
        String extraString = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA_STRING);
        // Failure notices carry the error code in the second string extra and the detail, such as
        // the offending recipient, in the first.
        String errorcode = intent.getStringExtra(NotifyObject.NOTIFICATION_EXTRA2_STRING);

        int actionCode = intent.getIntExtra(NotifyObject.NOTIFICATION_EXTRA_ACTION_CODE, -1);

        switch (actionCode) {
          case NotifyObject.ACTION_CONVERSATION_CREATED:
            if (operationCreate) {
                createConversationCallReturned(conversationid);
            } else {
                addToConversationCallReturned(conversationid);
            }
            break;
          case NotifyObject.ACTION_CONVERSATION_UPDATED:
            addToConversationCallReturned(conversationid);
            break;
          // A switch notice carries the target conversation id in the generic string extra rather
          // than in the conversation id extra.
          case NotifyObject.ACTION_SWITCH_CONVERSATION:
            addToConversationCallReturned(extraString);
            break;
          case NotifyObject.ACTION_REQUEST_QUEUED:
            if (operationCreate) {
                createConversationCallReturned(conversationid);
            } else {
                addToConversationCallQueued();
            }
            break;
          case NotifyObject.ACTION_REQUEST_FAILED:
            if (operationCreate) {
                createConversationCallFailed(errorcode, extraString);
            } else {
                addToConversationCallFailed(errorcode, extraString);
            }
            break;
        }
        // Runs after every matching notice. The handlers above dismiss progress too, so this
        // covers action codes no case handles.
        dismissProgress();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base class takes the layout id, so the views exist before setUpViews looks them up.
    super.onCreate(savedInstanceState, R.layout.new_conversation_add_people);
    app = getTalnoRioApplication();
    IHDMessagingService talnoRioService = app.getTalnoRioService();

    // Without stored credentials the startup screen is launched instead. Because finish() does not
    // stop this method, the else branch is what keeps the rest of the setup from running.
    if (!talnoRioService.getHttpService().hasCredentials()) {
      startActivity(new Intent(this, ApplicationStartup.class));
      finish();
    }
    else {
      final Intent intent = getIntent();
      String username = intent.getStringExtra(PERSON_EXTRA);
      intent.getStringExtra(PERSON_ID_EXTRA);

      // For a data URI such as "tel:555-1234", the scheme-specific part "555-1234" is stripped to
      // "5551234", put in the text field, and a conversation is created at once. The list is never
      // populated on this path, so the typed number is the only recipient.
      final String data = intent.getDataString();
      if (data != null && !data.equals("")) {

        final Uri uri = intent.getData();
        if (uri != null) {
          String phoneNumber = uri.getSchemeSpecificPart();

          if (phoneNumber != null) {
            phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
          }

          if (phoneNumber != null && !phoneNumber.equals("")) {
            // .. Phone number required..
            setUpViews();
            toText.setText(phoneNumber);
            // Marks the launch as coming from outside, so createConversationCallReturned also
            // opens the conversation screen.
            mOpeningChatFromNative = true;
            createConversation();
            return;
          }
          else {
            // A data URI with no usable number ends the screen with a toast and nothing is
            // created.
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_add_no_phone_number), Toast.LENGTH_LONG)
                .show();
            finish();
            return;
          }
        }
      }

      // setUpViews creates contactAdapter, so it has to run before any addRecipient call below.
      setUpViews();
      loadList();

      if (username != null) {
        IPerson p = new Person();

        // This id lacks the "msisdn_" and "email_" prefixes, so createConversation files the
        // person under user ids.
        p.setId("login_" + username);

        p.setUserName(username);
        p.setIsImported(false);
        addRecipient(p);
      }

      if (intent.hasExtra(Intent.EXTRA_STREAM)) {
        // A shared image goes into photoUri; setPhotoView clears it again if the image cannot be
        // read.
        photoUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
        setPhotoView();
      }

      if (intent.hasExtra(PLACE_ID_EXTRA)) {
        // The place is loaded asynchronously; gettingPlace shows progress and gotPlace fills the
        // footer and stores the place.
        final GetPlaceBackgroundTask task = new GetPlaceBackgroundTask(this);
        task.execute(task.new GetPlaceRequest(intent.getStringExtra(PLACE_ID_EXTRA)));
      }

      // Needed only in add mode, where requestAddToConversation sends it with the new recipients;
      // it may be null when creating.
      conversationId = intent.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid");

      // Warns that the contact list may still be incomplete while the application is loading
      // contacts.
      if (app != null && app.isContactLoadingOngoing()) {
        DialogHelper.showOkDialog(this, R.string.contact_loading_ongoing_title,
            R.string.add_participant_loading_ongoing_message);
      }
    }

  }

  @Override
  protected void onStart() {
    super.onStart();
    // The Flurry session opened here is closed in onStop, so each visible period is one session.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    // Logs which of the two modes was opened, based on whether the ADD_TO_CONVERSATION extra is
    // present.
    if (getIntent().hasExtra(ADD_TO_CONVERSATION)) {
      FlurryAgent.onEvent("View Add To Conversation");
    }
    else {
      FlurryAgent.onEvent("View Create Conversation");
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The receiver is registered only while resumed and removed in onPause, so a result broadcast
    // that arrives while paused is not delivered to this screen.
    registerReceiver(conversationUpdateReceiver,
        new IntentFilter("com.brightkite.android.services.RequestQueueService.EVENT_CONVERSATION_MODIFIED"));
  }

  @Override
  public void onPause() {
    // The application's last-activity intent is read before super.onPause and, only for launches
    // with EXTRA_STREAM, set back afterwards, which restores the value seen on entry.
    Intent lastIntent = getTalnoRioApplication().getLastActivityIntent();

    super.onPause();
    unregisterReceiver(conversationUpdateReceiver);

    if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
      getTalnoRioApplication().setLastIntent(lastIntent);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  /**
   * Builds a 90x90 thumbnail of photoUri and shows the photo footer.
   */
  private void setPhotoView() {
    try {
      Bitmap thumbnail = TalnoRioUtils.getPhotoThumbnail(this, photoUri, 90, 90);
      photoView.setImageBitmap(thumbnail);
      photoBox.setVisibility(View.VISIBLE);
    }
    catch (IOException e) {
      // On a read failure photoUri is cleared, so no photo is sent with the create request, and
      // the footer is hidden.
      Log.w(LOG_TAG, "Could not read photo", e);
      photoUri = null;
      photoBox.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Canceled results only matter for Facebook authorization.
    if (resultCode == Activity.RESULT_CANCELED) {
      if (requestCode == REQUEST_FACEBOOK_AUTHORIZATION) {
        app.getFacebookManager().authorizeCallback(requestCode, resultCode, intent, mFacebookCallback);
      }
      return;
    }

    switch (requestCode) {
      case REQUEST_CHOOSE_PHOTO_FROM_LIBRARY:
        // Only a non-null returned URI replaces the current photo; otherwise the previous photo is
        // kept.
        if (resultCode == Activity.RESULT_OK && intent != null) {
          photoUri = intent.getData();
          if (photoUri != null) {
            setPhotoView();
          }
        }
        break;
      case REQUEST_FACEBOOK_AUTHORIZATION:
        app.getFacebookManager().authorizeCallback(requestCode, resultCode, intent, mFacebookCallback);
        break;
      case REQUEST_ADD_PEOPLE:

        if (intent != null) {
          // Get the selected contacts from the intent.
          ArrayList<String> contactIds = intent.getStringArrayListExtra("contacts_extra");
          for (String contactId : contactIds) {

            // If we have a phone number or email field, add that directly.
            if (contactId.startsWith("msisdn_")) {
              Person p = new Person();
              p.setPhone(contactId.substring("msisdn_".length()));
              p.setId(contactId);
              p.setContactType(IPerson.CONTACT_TYPE_BOBSLED_IMPORTED);
              addRecipient(p);
            }
            else if (contactId.startsWith("email_")) {
              Person p = new Person();
              p.setEmail(contactId.substring("email_".length()));
              p.setId(contactId);
              p.setContactType(IPerson.CONTACT_TYPE_BOBSLED_IMPORTED);
              addRecipient(p);
            }
            else {
              // Otherwise get a reference to the contact.
              IPerson p = getTalnoRioApplication().getModel().getContacts().getById(contactId);

              if (p != null) {
                addRecipient(p);
              }
            }
          }

        }
        break;
      case REQUEST_COMPOSE_MESSAGE: // done
        // The compose result, including its intent, is forwarded to whoever started this screen.
        setResult(Activity.RESULT_OK, intent);
        finish();
        break;
      default:
        // Unhandled request codes go to the base activity.
        super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  public Dialog onCreateDialog(int id) {

    Dialog dialog;
    String[] list;
    String errorList;
    switch (id) {
      // Each failure dialog parses ERROR_LIST as code,id pairs and lists only the ids. For
      // "E1,5551234,E2, 5559876" the message gets "5551234\n5559876\n"; empty ids add no line.
      // Both buttons here retry requestAddToConversation with the recipients that are left,
      // because the failure handler has already removed the rejected ones.
      case PARTIALLY_FAILED_ADDING_TO_CONVERSATION_DIALOG:
        list = dialogArgs.getString(ERROR_LIST).split(",");
        String[] phones = new String[list.length / 2];
        String lst = new String();
        for (int i = 0; i < list.length; i = i + 2) {
          String phone = list[i + 1];
          if (phone.length() > 0) {
            lst = lst + phone.trim() + "\n";
          }
          phones[i / 2] = phone;
        }
        errorList = String.format(getResources().getString(R.string.partially_failed_adding_to_conversation_text), lst);

        dialog = new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.partially_failed_adding_to_conversation_title))
            .setMessage(errorList).setPositiveButton(R.string.open_conversation, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // removeDialog drops Android's cached instance, so the next showDialog with this
                // id calls onCreateDialog again and reads the current dialogArgs.
                removeDialog(PARTIALLY_FAILED_ADDING_TO_CONVERSATION_DIALOG);
                requestAddToConversation();
              }
            })

            .setNeutralButton(R.string.invite_them, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(PARTIALLY_FAILED_ADDING_TO_CONVERSATION_DIALOG);
                new Thread(new Runnable() {

                  public void run() {

                  }
                }).start();
                requestAddToConversation();
              }
            }).create();
        break;

      // Total failure when adding: cancel just closes the dialog, and no new add request is sent
      // from here.
      case FAILED_ADDING_TO_CONVERSATION_DIALOG:
        list = dialogArgs.getString(ERROR_LIST).split(",");
        phones = new String[list.length / 2];
        lst = new String();
        for (int i = 0; i < list.length; i = i + 2) {
          String phone = list[i + 1];
          if (phone.length() > 0) {
            lst = lst + phone.trim() + "\n";
          }
          phones[i / 2] = phone;
        }
        errorList = String.format(getResources().getString(R.string.failed_adding_to_conversation_text), lst);

        dialog = new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.failed_adding_to_conversation_title)).setMessage(errorList)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(FAILED_ADDING_TO_CONVERSATION_DIALOG);
              }
            })
            .setPositiveButton(R.string.invite_them, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(FAILED_ADDING_TO_CONVERSATION_DIALOG);
                new Thread(new Runnable() {

                  public void run() {

                  }
                }).start();
              }
            }).create();
        break;
      // Partial failure when creating: both buttons call createConversation again with the current
      // list.
      case PARTIALLY_FAILED_CREATING_CONVERSATION_DIALOG:
        list = dialogArgs.getString(ERROR_LIST).split(",");
        phones = new String[list.length / 2];
        lst = new String();
        for (int i = 0; i < list.length; i = i + 2) {
          String phone = list[i + 1];
          if (phone.length() > 0) {
            lst = lst + phone.trim() + "\n";
          }
          phones[i / 2] = phone;
        }
        errorList = String.format(getResources().getString(R.string.partially_failed_create_conversation_text), lst);

        dialog = new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.partially_failed_create_conversation_title))
            .setMessage(errorList).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(PARTIALLY_FAILED_CREATING_CONVERSATION_DIALOG);
                createConversation();
              }
            })
            .setPositiveButton(R.string.invite_them, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(PARTIALLY_FAILED_CREATING_CONVERSATION_DIALOG);
                new Thread(new Runnable() {

                  public void run() {

                  }
                }).start();
                createConversation();
              }
            }).create();
        break;
      // Total failure when creating: both buttons only remove the dialog.
      case FAILED_CREATING_CONVERSATION_DIALOG:

        list = dialogArgs.getString(ERROR_LIST).split(",");
        phones = new String[list.length / 2];
        lst = new String();
        for (int i = 0; i < list.length; i = i + 2) {
          String phone = list[i + 1];
          if (phone.length() > 0) {
            lst = lst + phone.trim() + "\n";
          }
          phones[i / 2] = phone;
        }
        errorList = String.format(getResources().getString(R.string.failed_create_conversation_text), lst);

        dialog = new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.failed_create_conversation_title)).setMessage(errorList)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(FAILED_CREATING_CONVERSATION_DIALOG);
              }
            })
            .setPositiveButton(R.string.invite_them, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(FAILED_CREATING_CONVERSATION_DIALOG);
                new Thread(new Runnable() {

                  public void run() {

                  }
                }).start();
              }
            }).create();

        break;
      // Shown when every rejected pair had the ITEM_EXISTS code; it has only an OK button and no
      // retry.
      case ALL_USERS_ALREADY_IN_CONVERSATION:

        errorList = getResources().getString(R.string.all_users_already_in_conversation_text);

        dialog = new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.all_users_already_in_conversation_title)).setMessage(errorList)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(ALL_USERS_ALREADY_IN_CONVERSATION);
              }
            }).create();

        break;
      default:
        // Dialog ids not listed above are built by the base activity.
        dialog = super.onCreateDialog(id);

    }
    return dialog;
  }

  /**
   * Sorts each list entry into user ids, phones or emails. An entry whose id has no "msisdn_" or
   * "email_" prefix goes to user ids. Otherwise an imported entry with a phone goes to phones,
   * then email, phone and username are tried in that order. For example, "msisdn_5551234" with
   * phone "5551234" and no email lands in phones. The entry is also marked as non-free or Facebook
   * along the way.
   */
  private void createConversation() {

    List<IPerson> contacts = contactAdapter.getPeople();
    ArrayList<String> userIds = new ArrayList<String>(contacts.size());
    ArrayList<String> phones = new ArrayList<String>(contacts.size());
    final ArrayList<IPerson> nonFreeMembers = new ArrayList<IPerson>(1);
    final ArrayList<IPerson> fbMembers = new ArrayList<IPerson>(1);
    ArrayList<String> emails = new ArrayList<String>(1);

    for (IPerson person : contacts) {
      String id = person.getId();
      // Prefixed ids were built locally from a bare phone or email, so these people are not
      // counted as non-free and are not sent as user ids.
      boolean idIsNotUsualUserId = id != null && (id.startsWith("msisdn_") || id.startsWith("email_"));

      if (!person.isFreeMessaging() && !idIsNotUsualUserId) {
        nonFreeMembers.add(person);
      }

      if (person.getContactType() == IPerson.CONTACT_TYPE_FACEBOOK) {
        fbMembers.add(person);
      }

      String phone = person.getPhone();
      if (!idIsNotUsualUserId && person.getId() != null) {
        String userid = person.getId();
        userIds.add(userid);
      }
      else if (person.isIsImported() && phone != null) {
        phones.add(phone);
      }
      else if (person.getEmail() != null) {
        emails.add(person.getEmail());
      }
      else if (person.getPhone() != null) {
        phones.add(person.getPhone());
      }
      else if (person.getUserName() != null) {
        userIds.add(person.getUserName());
      }
    }

    String txt = toText.getText().toString();
    StringBuffer notAddedBuffer = null;
    if (txt != null) {
      String[] adds = txt.split(",");
      for (String string : adds) {
        String phone = string.trim();
        if (phone.length() < 1) {
          // skip empties
        }
        else if (TalnoRioUtils.isPhoneNumber(phone, false)) {
          phone = PhoneNumberUtils.stripSeparators(phone);

          phones.add(phone);
        }
        else if (TalnoRioUtils.isEmailAddress(phone)) {
          emails.add(phone);
        }
        else {
          if (notAddedBuffer == null) {
            notAddedBuffer = new StringBuffer();
          }
          notAddedBuffer.append(phone);
          notAddedBuffer.append(",");
        }
      }
    }

    // A Facebook recipient takes precedence over everything else. Only the first one is used, to
    // open a Facebook chat, and nothing is sent to the request queue.
    if (!fbMembers.isEmpty()) {
      showCancellableProgress();
      IPerson p = fbMembers.get(0);
      openFacebookChat(p);
    }
    else if (notAddedBuffer != null) {
      String notAdded;
      if (notAddedBuffer.length() > 1) {
        notAdded = notAddedBuffer.substring(0, notAddedBuffer.length() - 1);
      }
      else {
        notAdded = "";
      }

      new AlertDialog.Builder(NewConversationAddPeopleActivity.this)
          .setMessage(getString(R.string.not_added_to_conversation, notAdded))
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          }).setPositiveButton(R.string.not_added_to_conversation_create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              FlurryAgent.onEvent("Create New Conversation");
              pendingTxid = app.getRequestQueueService().createConversation(
                  app.getSignedInUser(), userIds, phones, emails, null, (Place) place,
                  photoUri, false, 0);
              showProgress(30);
            }
          }).create().show();
    }

    else if ((phones.size() + userIds.size() + emails.size()) == 0) {
      getTalnoRioApplication().growl(this, R.string.no_contacts_selected);
    }
    else {
      // With a non-free member in the list, typed text blocks creation until it is cleared. Then,
      // if the user's notification channels are known but contain no "remote" substring, the
      // enable-delivery dialog is offered for the first non-free member.
      if (!nonFreeMembers.isEmpty()) {
        if (toText.getText().toString().length() > 0) {
          new AlertDialog.Builder(NewConversationAddPeopleActivity.this)
              .setMessage(
                  getString(R.string.new_conversation_cannot_add_text,
                      toText.getText().toString())).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).create().show();
          return;
        }

        String remoteOn = getTalnoRioApplication().getSignedInUser().getNotificationChannels();
        // contains("remote") also matches "remotemessage", the value changeSettingAndOpenChat
        // adds, so after that change this check passes. A null channel string skips the dialog.
        if (remoteOn != null && !remoteOn.contains("remote")) {
          showChangeSettingsAndOpenConversation(nonFreeMembers.get(0));
          return;
        }
      }

      FlurryAgent.onEvent("Create New Conversation");
      // The returned transaction id is what the broadcast receiver waits for.
      pendingTxid = app.getRequestQueueService().createConversation(
          app.getSignedInUser(), userIds, phones, emails, null, (Place) place,
          photoUri, false, 0);
      showProgress(30);
    }
  }

  /**
   * Callback handed to the Facebook manager. It is replaced by the not-authorized branch of
   * openFacebookChat and by inviteWithFacebook, and onActivityResult passes whichever was set last
   * to authorizeCallback.
   */
  private FacebookManager.FacebookCallback mFacebookCallback;

  /**
   * True iff activity is opened from outside the application.
   */
  private boolean mOpeningChatFromNative;

  /**
   * Finds the first external id whose service is "facebook". With no such id, or no external ids
   * at all, nothing is opened. Otherwise the chat callback drives the connect, open and authorize
   * flow.
   */
  private void openFacebookChat(IPerson p) {
    final List<IExternalId> externalIds = p.getExternalIds();
    if (externalIds != null) {
      String userId = null;
      for (IExternalId id : externalIds) {
        if (id != null && "facebook".equals(id.getService())) {
          userId = id.getUserId();
          break;
        }
      }
      if (userId != null) {
        final String facebookId = userId;

        final FacebookManager.FacebookChatCallback facebookChat = new FacebookManager.FacebookChatCallback() {

          @Override
          public void openingChatFailed() {
            // UI work is posted with runOnUiThread, so it runs on the main thread whichever thread
            // calls this callback.
            dismissProgress();
            runOnUiThread(new Runnable() {
              public void run() {
                DialogHelper.showOkDialog(NewConversationAddPeopleActivity.this, null,
                    getString(R.string.facebook_chat_opening_chat_failed));
              }
            });
          }

          @Override
          public void facebookChatOpened(IConversation conv) {
            // On success it switches to FacebookChatActivity with the conversation id and closes
            // this screen without setting a result.
            dismissProgress();
            runOnUiThread(new Runnable() {
              public void run() {

                Intent i = new Intent(NewConversationAddPeopleActivity.this, FacebookChatActivity.class);
                i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conv.getId());

                startActivity(i);
                finish();
              }
            });
          }

          @Override
          public void connectionStatusChanged(final int status) {
            // Captured here because "this" inside the Runnable below would be the Runnable, not
            // the chat callback.
            final FacebookManager.FacebookChatCallback callback = this;
            runOnUiThread(new Runnable() {
              public void run() {
                // Connection states: 0 disconnected, 1 connecting, 2 connected, 3 failed, 4 not authorized.
                switch (status) {
                  case 0:
                    // A disconnected state triggers another connection attempt with the same
                    // callback, so status changes keep coming here.
                    getTalnoRioApplication().getFacebookManager().connectToFacebookChat(callback);
                    break;
                  case 1:
                    showCancellableProgress(null,
                        NewConversationAddPeopleActivity.this.getString(R.string.facebook_chat_connecting));
                    break;
                  case 2:
                    // Once connected, the conversation with the stored Facebook id is opened, and
                    // the result returns through facebookChatOpened or openingChatFailed.
                    getTalnoRioApplication().getFacebookManager().openFbConversation(facebookId, callback);
                    break;
                  case 3:
                    dismissProgress();
                    DialogHelper.showOkDialog(NewConversationAddPeopleActivity.this, null,
                        getString(R.string.facebook_chat_connection_failed));
                    break;
                  case 4:
                    dismissProgress();
                    // When chat is not authorized, a callback is installed whose
                    // facebookAuthorized reopens the conversation. The dialog below starts
                    // authorization, and its result reaches that callback through
                    // onActivityResult.
                    mFacebookCallback = new FacebookManager.FacebookCallback() {
                      @Override
                      public void loggedOut() {
                      }

                      @Override
                      public void logoutFailed() {
                      }

                      @Override
                      public void authorizationNeeded() {
                      }

                      @Override
                      public void facebookAuthorized() {
                        getTalnoRioApplication().getFacebookManager().openFbConversation(facebookId, callback);
                      }

                      @Override
                      public void authorizationFailed() {
                        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            getTalnoRioApplication().growl(NewConversationAddPeopleActivity.this,
                                R.string.sign_in_fb_authorization_failed);
                          }
                        });
                      }

                      @Override
                      public void authorizationCancelled() {
                      }

                      @Override
                      public void messageShared() {
                      }

                      @Override
                      public void messageSharingFailed() {
                      }

                      @Override
                      public void messageSharingCancelled() {
                      }

                      @Override
                      public void appLiked() {
                      }

                      @Override
                      public void appLikeFailed() {
                      }

                    };

                    new AlertDialog.Builder(NewConversationAddPeopleActivity.this).setTitle(null)
                        .setMessage(R.string.facebook_chat_permissions_required)
                        .setPositiveButton(R.string.facebook_chat_permissions_authorize_btn, new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(
                                NewConversationAddPeopleActivity.this, REQUEST_FACEBOOK_AUTHORIZATION, mFacebookCallback);
                          }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                          }
                        }).create().show();
                    break;
                }
              }
            });
          }

        };

        // If Facebook chat is turned off in settings, an overlay asks first. Enabling it saves the
        // setting and then opens the conversation directly when already connected, or connects
        // first.
        if (!getTalnoRioApplication().getSettingsHelper().isFacebookChatEnabled()) {

          final Dialog d = MessageDeliveryDialog.createOverlayDialog(this);
          d.setContentView(R.layout.dialog_enable_facebook_chat);

          Button enable = (Button) d.findViewById(R.id.enable_chat_btn);
          Button cancel = (Button) d.findViewById(R.id.enable_chat_cancel_btn);

          cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              d.dismiss();
            }
          });

          enable.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              d.dismiss();

              getTalnoRioApplication().getSettingsHelper().setFacebookChatEnabled(true);

              if (getTalnoRioApplication().getFacebookManager().isConnectedToFacebookChat()) {
                getTalnoRioApplication().getFacebookManager().openFbConversation(facebookId, facebookChat);
              }
              else {
                getTalnoRioApplication().getFacebookManager().connectToFacebookChat(facebookChat);
              }
            }
          });

          d.show();
        }
        else {
          if (getTalnoRioApplication().getFacebookManager().isConnectedToFacebookChat()) {
            getTalnoRioApplication().getFacebookManager().openFbConversation(facebookId, facebookChat);
          }
          else {
            getTalnoRioApplication().getFacebookManager().connectToFacebookChat(facebookChat);
          }
        }
      }
    }
  }

  /**
   * Unlike creation, any entry with a non-null id is sent as a user id, including locally built
   * ones such as "msisdn_5551234". Typed entries that are neither phone nor email are also sent as
   * user ids rather than refused.
   */
  private void requestAddToConversation() {

    List<IPerson> contacts = contactAdapter.getPeople();
    ArrayList<String> userIds = new ArrayList<String>(contacts.size());
    ArrayList<String> phones = new ArrayList<String>(contacts.size());
    ArrayList<String> emails = new ArrayList<String>(contacts.size());

    for (IPerson person : contacts) {
      if (person.getId() != null) {
        String userid = person.getId();
        userIds.add(userid);
      }
      else if (person.getPhone() != null) {
        phones.add(person.getPhone());
      }
      else if (person.getEmail() != null) {
        emails.add(person.getEmail());
      }
    }

    String txt = toText.getText().toString();
    if (txt != null) {
      String[] adds = txt.split(",");
      for (String string : adds) {
        String phone = string.trim();
        if (phone.length() < 1) {
          // skip empties
        }
        else if (TalnoRioUtils.isPhoneNumber(phone, false)) {
          phone = PhoneNumberUtils.stripSeparators(phone);

          phones.add(phone);
        }
        else if (TalnoRioUtils.isEmailAddress(phone)) {
          emails.add(phone);
        }
        else {
          userIds.add(phone);
        }
      }
    }

    // Empty or oversized selections are stopped with a growl before anything is queued.
    if ((userIds.size() + phones.size() + emails.size()) == 0) {
      getTalnoRioApplication().growl(this, R.string.no_contacts_selected);
    }
    else if (userIds.size() + phones.size() + emails.size() > MAX_CONVERSATION_SIZE) {
      getTalnoRioApplication().growl(this, R.string.too_many_users_in_conversation);
    }
    else {
      showProgress(30);
      // Progress is shown before queueing; the receiver dismisses it when the matching notice
      // arrives.
      pendingTxid = app.getRequestQueueService().addToConversation(
          conversationId, userIds, phones, emails);

      FlurryAgent.onEvent("Add To Conversation");
    }

  }

  /**
   * Wires every view and listener. It must run before anything touches contactAdapter, toText or
   * the footers, and it decides the done handler and sets operationCreate.
   */
  private void setUpViews() {
    toText = (AutoCompleteTextView) findViewById(R.id.recipient_list);
    PhoneNumberFormattingTextWatcher watch = new PhoneNumberFormattingTextWatcher();
    toText.addTextChangedListener(watch);
    toText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The keyboard is hidden only when the popup was already closed, and the popup is reopened
        // at the end in that same case.
        boolean showing = toText.isPopupShowing();
        if (!showing) {
          hideKeyboard(toText);
        }

        if (view != null) {
          ContactListItemView civ = (ContactListItemView) view;

          IPerson selectedPerson = civ.getPerson();
          
          if( selectedPerson != null ) {
            // A suggestion row with no id whose display name equals the "click to select" text
            // (phone or email) stands for raw input, not a real contact; its placeholder name is
            // cleared.
            boolean contactIsSyntheticContact = false;
            if (selectedPerson.getId() == null
                && (selectedPerson.getDisplayName().equals(getResources().getString(R.string.click_to_select)) || selectedPerson
                    .getDisplayName().equals(getResources().getString(R.string.click_to_select_email)))) {
              contactIsSyntheticContact = true;
              selectedPerson.setDisplayName("");
            }
  
            // Give a valid id (required to be unique for removal and keeping track of their data)
            if (selectedPerson.getId() == null) {
              selectedPerson.setId(selectedPerson.getPhone() != null ? "msisdn_" + selectedPerson.getPhone()
                  : "email_" + selectedPerson.getEmail());
            }
  
            boolean allFree = isAllMembersFree();
            boolean hasFb = hasFacebookContacts();
            // Once the list holds a Facebook contact, every further selection gets the invite
            // dialog and is not added.
            if (hasFb) {
              showInviteDialogForPerson(selectedPerson);
              return;
            }

            else if (!contactIsSyntheticContact && !selectedPerson.isFreeMessaging() && allFree) {
              if (getIntent().hasExtra("contacts_add_to_conversation")) {
                showInviteDialogForPerson(selectedPerson);
              }
              else {
                Person me = app.getSignedInUser();
                if (me == null) {
                  return;
                }
  
                String remoteNotification = me.getNotificationChannels();
                if (remoteNotification == null) {
                  return;
                }
  
                boolean remoteOn = remoteNotification.contains("remotemessage");
  
                if (!remoteOn) {
                  showChangeSettingsAndOpenConversation(selectedPerson);
                  // add to list if user chose
                }
                else {
                  List<IPerson> people = contactAdapter.getPeople();
  
                  if ((allFree && selectedPerson.isFreeMessaging()) || people.isEmpty()) {
                    addRecipient(selectedPerson);
                    toText.setText("");
                    toText.requestFocus();
                  }
                  else {
                    showInviteDialogForPerson(selectedPerson);
                  }
                }
              }
              // Returning here also skips reopening the drop-down.
              return;
            }
            
            else /* free member or no members or is local contact */{
              // Free or synthetic people are added only while every current member is free;
              // otherwise the cannot-add dialog is shown.
              if (allFree) {
                addRecipient(selectedPerson);
                toText.setText("");
                toText.requestFocus();
              } else {
                showCannotAddInternationalToGroup(false);
              }
            }
          }
        }

        if (!showing) {
          toText.showDropDown();
        }

      }
    });

    toList = (ListView) findViewById(R.id.to_list);

    // The contact picker opens only for an all-free list with no Facebook contacts. The "has free
    // members" flag it receives is true only when the list is also non-empty.
    View.OnClickListener addPeopleListener = new View.OnClickListener() {

      public void onClick(View v) {

        boolean allMembersFree = isAllMembersFree();
        if (allMembersFree == false) {
          showCannotAddInternationalToGroup(false);
        }
        else if (hasFacebookContacts()) {
          showCannotAddInternationalToGroup(true);

        }
        else {

          Intent intent = new Intent(getBaseContext(), ContactsListActivity.class);
          if (getIntent().hasExtra("contacts_add_to_conversation")) {
            intent.putExtra("contacts_add_to_conversation", true);
          }
          boolean hasFreeMembers = isAllMembersFree();
          if (hasFreeMembers && !contactAdapter.getPeople().isEmpty()) {
            hasFreeMembers = true;
          }
          else {
            hasFreeMembers = false;
          }
          intent.putExtra("contacts_add_has_free_members", hasFreeMembers);

          startActivityForResult(intent, REQUEST_ADD_PEOPLE);
        }
      }
    };

    ImageView contactListButton = (ImageView) findViewById(R.id.contact_list_button);
    contactListButton.setOnClickListener(addPeopleListener);

    // Both footers are inflated in every mode because listeners and gotPlace use their child
    // views, but at most one of them is attached, and only for share or place launches.
    photoBox = getLayoutInflater().inflate(R.layout.photo_shared_by_gallery, null);
    placeBox = getLayoutInflater().inflate(R.layout.place_shared, null);
    final ViewGroup root = (ViewGroup) findViewById(R.id.root);
    if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
      root.removeView(empty);
      toList.addFooterView(photoBox);
    }
    else if (getIntent().hasExtra(PLACE_ID_EXTRA)) {
      root.removeView(empty);
      toList.addFooterView(placeBox);
    }

    contactAdapter = new ContactAdapter(2, this);
    contactAdapter.setHasCheckbox(false);
    contactAdapter.setHasDeleteButton(true);
    // The recipient list starts empty on every launch, with delete buttons so entries can be
    // removed.
    contactAdapter.setPeople(new LinkedList<IPerson>());

    photoView = (ImageView) photoBox.findViewById(R.id.photo);
    photoView.setClickable(true);
    // Tapping the thumbnail opens the current photo in a viewer; without a photo the tap does
    // nothing.
    photoView.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        if (photoUri != null) {
          Intent intent = new Intent(Intent.ACTION_VIEW, photoUri);
          startActivity(intent);
        }
      }

    });

    photoBox.findViewById(R.id.replace).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CHOOSE_PHOTO_FROM_LIBRARY);
      }
    });

    // Removing the footer also clears photoUri, so no photo is sent with the create request.
    photoBox.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        toList.removeFooterView(photoBox);
        photoUri = null;
      }
    });

    toList.setAdapter(contactAdapter);
    toList.setItemsCanFocus(true);

    boolean hasFreeMembers = false;
    // In add mode or for share launches, Facebook contacts are excluded from autocomplete matches.
    if (getIntent().hasExtra(ADD_TO_CONVERSATION) || getIntent().hasExtra(Intent.EXTRA_STREAM)) {
      hasFreeMembers = true;
    }

    // mContactCursor is also closed in onDestroy.
    mContactCursor = app.getModel().getContacts().getMatchesCursor("", null, false);
    ContactQueryAdapter adapter = new ContactQueryAdapter(this, mModel, mContactCursor, 2);

    final String countryCode = TalnoRioUtils.getCountryDialingCode(this);
    final boolean excludeFacebook = hasFreeMembers;

    adapter.setFilterQueryProvider(new FilterQueryProvider() {
      // A null constraint yields no cursor. Phone-like input is stripped first, so "(555)
      // 123-4567" becomes "5551234567"; the original text is kept if stripping leaves nothing.
      public Cursor runQuery(CharSequence constraint) {
        if (constraint == null) {
          return null;
        }

        String string = constraint.toString();

        if (TalnoRioUtils.isPhoneNumber(string, false)) {
          String strippedInput = PhoneNumberUtils.stripSeparators(string);
          if (strippedInput != null && strippedInput.length() > 0) {
            string = strippedInput;
          }
        }

        // The latest filter cursor is kept so onDestroy can close it.
        mLastQueryCursor = app.getModel().getContacts().getFilteredCursor(string, countryCode, excludeFacebook);
        return mLastQueryCursor;
      }
    });

    adapter.setHasCheckbox(false);
    toText.setAdapter(adapter);
    toText.setDropDownWidth(ViewGroup.LayoutParams.FILL_PARENT);

    toText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
        boolean handled = false;

        // The Done action or the Enter key only hides the keyboard and consumes the event; other
        // actions return false and get default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
          hideKeyboard(toText);
          handled = true;
        }
        return handled;
      }

    });

    toText.addTextChangedListener(new TextWatcher() {

      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Any edit removes the placeholder view from the root layout.
        root.removeView(empty);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
        // Done is enabled when the whole text is a single phone number or email, and disabled when
        // it is neither and the list is empty; otherwise its state is left alone.
        if (TalnoRioUtils.isPhoneNumber(s.toString(), false) || TalnoRioUtils.isEmailAddress(s.toString())) {
          done.setEnabled(true);
        }
        else if (contactAdapter.getCount() < 1) {
          done.setEnabled(false);
        }
      }
    });

    done = (Button) findViewById(R.id.done_button);

    // operationCreate is set only in the create branch. The broadcast receiver reads it to pick
    // between the create and add handlers.
    if (getIntent().hasExtra(ADD_TO_CONVERSATION)) {
      // Switch header for: Adding people to an existing conversation.
      TextView header = ((TextView) findViewById(R.id.conversationTopicText));
      header.setText(R.string.add_people);
      done.setText(R.string.next);

      // Set up finish button in ADD PEOPLE dialog, to: Adding people to an
      // existing conversation.
      done.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          requestAddToConversation();
        }
      });
    }
    else {
      operationCreate = true;
      done.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          createConversation();
        }
      });
    }
    // Every list change resets done to enabled exactly when the list is non-empty, overriding the
    // text watcher's last decision.
    contactAdapter.registerDataSetObserver(new DataSetObserver() {

      @Override
      public void onChanged() {
        if (contactAdapter.isEmpty()) {
          done.setEnabled(false);
        }
        else {
          done.setEnabled(true);
        }
      }

    });

    Button back = (Button) findViewById(R.id.cancel_button);
    back.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Cancelling finishes without setting a result.
        finish();
      }
    });

  }

  /**
   * Returns false as soon as a non-free member with a real id is found. Members with "msisdn_" or
   * "email_" ids count as free, and an empty list returns true.
   */
  private boolean isAllMembersFree() {
    boolean allMembersFree = true;
    List<IPerson> people = contactAdapter.getPeople();
    for (IPerson p : people) {
      if (p.isFreeMessaging() == false) {
        String id = p.getId();
        if (id == null || (!id.startsWith("msisdn_") && !id.startsWith("email_"))) {
          allMembersFree = false;
          break;
        }
      }
    }
    return allMembersFree;
  }

  /**
   * True if any list entry has the Facebook contact type.
   */
  private boolean hasFacebookContacts() {
    boolean hasFb = false;
    List<IPerson> people = contactAdapter.getPeople();
    for (IPerson p : people) {
      if (p.getContactType() == IPerson.CONTACT_TYPE_FACEBOOK) {
        hasFb = true;
        break;
      }
    }
    return hasFb;
  }

  /**
   * Explains why the recipient cannot be added; the flag picks the Facebook wording. The invite
   * button leads to the general invite options.
   */
  private void showCannotAddInternationalToGroup(boolean facebookContact) {

    final Dialog d = MessageDeliveryDialog.createOverlayDialog(this);
    d.setContentView(R.layout.message_delivery_invite);

    TextView description = (TextView) d.findViewById(R.id.message_delivery_invite_description);
    description.setText(Html.fromHtml(getString(facebookContact ? R.string.conversation_cannot_add_fb_participants 
                                                              : R.string.conversation_cannot_add_participants)));

    Button invite = (Button) d.findViewById(R.id.message_delivery_invite_btn);
    invite.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        d.dismiss();
        showInviteDialog();
      }
    });

    Button cancel = (Button) d.findViewById(R.id.message_delivery_invite_cancel_btn);
    cancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        d.dismiss();
      }
    });

    d.show();
  }

  /**
   * An option is offered only for contact groups with at least one member: email for contacts with
   * an email address, SMS for the rest. With neither, an empty list is shown.
   */
  private void showInviteDialog() {
    final List<CharSequence> options = new ArrayList<CharSequence>();
    final int emailContactCount = getTalnoRioApplication().getModel().getContacts().getNonBobsledContactCountWithEmail();
    final int nonBobsledContactCount = getTalnoRioApplication().getModel().getContacts().getNonBobsledContactCount();

    if (emailContactCount > 0)
      options.add(getString(R.string.invite_email));
    if (nonBobsledContactCount > 0)
      options.add(getString(R.string.invite_sms));

    View.OnClickListener inviteListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The tapped option's text is stored as its tag. SMS maps to mode 0 and email to mode 1,
        // and any other non-Facebook tag passes -1; a Facebook tag does nothing.
        String item = (String) v.getTag();
        if (item != null && !getString(R.string.invite_facebook).equals(item)) {
          InviteDialog inviteDialog = new InviteDialog(NewConversationAddPeopleActivity.this,
              getTalnoRioApplication().getModel(), getTalnoRioService());
          // Invite modes: 0 SMS, 1 email.
          int mode = -1;
          if (getString(R.string.invite_sms).equals(item)) {
            mode = 0;
          }
          else if (getString(R.string.invite_email).equals(item)) {
            mode = 1;
          }
          inviteDialog.showInvite(mode);
        }
      }
    };

    MessageDeliveryDialog.showInviteOptionsDialog(this, options, inviteListener);
  }

  /**
   * Offers to turn on remote delivery for person p. The invite link is shown only if p has a phone
   * or email, and "open chat" goes through changeSettingAndOpenChat.
   */
  private void showChangeSettingsAndOpenConversation(final IPerson p) {

    final Dialog dlg = MessageDeliveryDialog.createOverlayDialog(this);
    dlg.setContentView(R.layout.dialog_create_international_conversation);

    Button openChat = (Button) dlg.findViewById(R.id.create_international_conversation_open_chat_btn);
    Button cancel = (Button) dlg.findViewById(R.id.create_international_conversation_cancel_btn);
    TextView invite = (TextView) dlg.findViewById(R.id.create_international_conversation_invite_text);
    TextView description = (TextView) dlg.findViewById(R.id.international_conversation_description);
    
    View.OnClickListener learnMoreListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://support.example/knowledgebase/articles/delivery-options"));

        // Without an app that can open the link, a toast is shown instead of a crash.
        try {
          startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
          Toast.makeText(NewConversationAddPeopleActivity.this, getString(R.string.failed_to_open_link), Toast.LENGTH_LONG).show();
        }
      }
    };
    
    UIUtils.highlightClickableWordWithColor(description, learnMoreListener,
            getString(R.string.learn_more_link_text), R.color.blue_text);

    boolean phoneAvailable = p.getPhone() != null && p.getPhone().length() > 0;
    boolean emailAvailable = p.getEmail() != null && p.getEmail().length() > 0;

    List<CharSequence> options = new ArrayList<CharSequence>();
    if (phoneAvailable) {
      options.add(getString(R.string.invite_sms));
    }
    if (emailAvailable) {
      options.add(getString(R.string.invite_email));
    }

    cancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        dlg.dismiss();
      }
    });

    invite.setText(Html.fromHtml(getString(R.string.invite_to_bobsled_link_text)));

    invite.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        dlg.dismiss();
        final View.OnClickListener inviteListener = new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            String item = (String) v.getTag();
            if (item != null) {
              if (getString(R.string.invite_sms).equals(item)) {
                List<String> inviteParams = new ArrayList<String>(1);
                inviteParams.add(p.getPhone());
                inviteFriends(0, inviteParams, p.getDisplayName());
              }
              else if (getString(R.string.invite_email).equals(item)) {
                List<String> inviteParams = new ArrayList<String>(1);
                inviteParams.add(p.getEmail());
                inviteFriends(1, inviteParams, p.getDisplayName());
              }
              else if (getString(R.string.invite_facebook).equals(item)) {
                // Facebook invites are not offered here.
              }
            }
          }

        };

        MessageDeliveryDialog.showInviteOptionsDialog(NewConversationAddPeopleActivity.this, options, inviteListener);

      }
    });

    // The invite link is hidden when p has neither a non-empty phone nor a non-empty email, so it
    // cannot open an empty options list.
    invite.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);

    openChat.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        dlg.dismiss();
        changeSettingAndOpenChat(p);

      }
    });

    dlg.show();
  }

  /**
   * Appends "remotemessage" to the channel list, so "email" becomes "email,remotemessage" and
   * empty or null becomes "remotemessage". It saves the channels on the server in a background
   * thread, then adds p and creates the conversation on the UI thread.
   */
  private void changeSettingAndOpenChat(final IPerson p) {
    final IPerson user = getTalnoRioApplication().getSignedInUser();
    String method = user.getNotificationChannels();
    if (method == null) {
      method = "";
    }
    if (!method.contains("remotemessage")) {
      method += method.length() > 0 ? ",remotemessage" : "remotemessage";
    }
    user.setNotificationChannels(method);
    final String mtd = method;
    showProgress();

    new Thread() {
      public void run() {
        try {
          getTalnoRioApplication().getTalnoRioService().setDeliveryMethod(mtd);

          getTalnoRioApplication().setUser((Person) user);

          runOnUiThread(new Runnable() {

            public void run() {
              dismissProgress();
              // Add pending selected person to the group.
              addRecipient(p);
              // The text is cleared before retrying, because createConversation stops with a
              // dialog when non-free members are present and the field still has text.
              toText.setText("");
              createConversation();
            }
          });
        }
        catch (Exception e) {
          dismissProgress();
          runOnUiThread(new Runnable() {

            public void run() {
              // A failed server call shows a service error toast, and p is not added.
              Toast.makeText(NewConversationAddPeopleActivity.this, R.string.service_error, Toast.LENGTH_LONG).show();
            }

          });

        }

      }
    }.start();
  }

  /**
   * Explains why person cannot be added and offers invites over the channels the person has: SMS
   * for a phone, email for an email address, Facebook for a Facebook external id. The invite
   * button is hidden when there are none.
   */
  private void showInviteDialogForPerson(final IPerson person) {

    boolean phoneAvailable = person.getPhone() != null && person.getPhone().length() > 0;
    boolean emailAvailable = person.getEmail() != null && person.getEmail().length() > 0;
    String facebookId = null;

    List<IExternalId> externalServices = person.getExternalIds();
    if (externalServices != null) {
      for (IExternalId id : externalServices) {
        if (id != null && "facebook".equals(id.getService())) {
          facebookId = id.getUserId();
          break;
        }
      }
    }
    final String fbId = facebookId;

    final Dialog dlg = MessageDeliveryDialog.createOverlayDialog(this);
    dlg.setContentView(R.layout.message_delivery_invite);

    final View.OnClickListener inviteListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        dlg.dismiss();
        // Connectivity is checked when the button is pressed, not when the dialog opens.
        if (!getTalnoRioApplication().getTalnoRioService().isOnline()) {
          getTalnoRioApplication().growl(NewConversationAddPeopleActivity.this, R.string.not_online);
        }
        else {
          List<CharSequence> options = new ArrayList<CharSequence>();
          if (phoneAvailable) {
            options.add(getString(R.string.invite_sms));
          }
          if (emailAvailable) {
            options.add(getString(R.string.invite_email));
          }
          if (fbId != null) {
            options.add(getString(R.string.invite_facebook));
          }

          final View.OnClickListener inviteListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              String item = (String) v.getTag();
              if (item != null) {
                if (getString(R.string.invite_sms).equals(item)) {
                  List<String> inviteParams = new ArrayList<String>(1);
                  inviteParams.add(person.getPhone());
                  inviteFriends(0, inviteParams, person.getDisplayName());
                }
                else if (getString(R.string.invite_email).equals(item)) {
                  List<String> inviteParams = new ArrayList<String>(1);
                  inviteParams.add(person.getEmail());
                  inviteFriends(1, inviteParams, person.getDisplayName());
                }
                else if (getString(R.string.invite_facebook).equals(item)) {
                  inviteWithFacebook(fbId);
                }
              }
            }
          };

          MessageDeliveryDialog.showInviteOptionsDialog(NewConversationAddPeopleActivity.this, options, inviteListener);
        }
      }

    };

    ((TextView) dlg.findViewById(R.id.message_delivery_invite_description)).setText(Html
        .fromHtml(getString(
              person.getContactType() == IPerson.CONTACT_TYPE_FACEBOOK ? 
                  R.string.conversation_cannot_add_fb_participant : R.string.conversation_cannot_add_participant, 
              person.getDisplayName())));
    Button invite = (Button) dlg.findViewById(R.id.message_delivery_invite_btn);
    invite.setVisibility((!emailAvailable && !phoneAvailable && fbId == null) ? View.GONE : View.VISIBLE);
    invite.setOnClickListener(inviteListener);

    Button cancel = (Button) dlg.findViewById(R.id.message_delivery_invite_cancel_btn);
    cancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        dlg.dismiss();
      }
    });

    dlg.show();
  }

  /**
   * Limits each Facebook invite to one authorization attempt, so a repeated authorization-needed
   * callback cannot restart the login flow.
   */
  private boolean mAllowedToAuthorize;

  /**
   * A null Facebook id does nothing. Otherwise the invite is sent; if authorization is needed, the
   * callback authorizes once, and facebookAuthorized sends the invite again.
   */
  private void inviteWithFacebook(final String facebookId) {
    if (facebookId != null) {
      mAllowedToAuthorize = true;

      mFacebookCallback = new FacebookManager.FacebookCallback() {

        @Override
        public void loggedOut() {
        }

        @Override
        public void logoutFailed() {
        }

        @Override
        public void authorizationNeeded() {
          if (mAllowedToAuthorize) {
            mAllowedToAuthorize = false;
            getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(NewConversationAddPeopleActivity.this,
                REQUEST_FACEBOOK_AUTHORIZATION, this);
          }
        }

        @Override
        public void facebookAuthorized() {
          getTalnoRioApplication().getFacebookManager().inviteFriends(NewConversationAddPeopleActivity.this,
              facebookId, getString(R.string.facebook_invite_name_text), this);
        }

        @Override
        public void authorizationFailed() {
        }

        @Override
        public void authorizationCancelled() {
        }

        @Override
        public void messageShared() {
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(
                  NewConversationAddPeopleActivity.this,
                  getResources().getQuantityString(R.plurals.invite_sent_invitations, 1),
                  Toast.LENGTH_LONG).show();
            }
          });
        }

        @Override
        public void messageSharingFailed() {
          runOnUiThread(new Runnable() {
            public void run() {
              DialogHelper.showOkDialog(NewConversationAddPeopleActivity.this, null,
                  getString(R.string.invite_failed_title));
            }
          });
        }

        @Override
        public void messageSharingCancelled() {
        }

        @Override
        public void appLiked() {
        }

        @Override
        public void appLikeFailed() {
        }
      };

      getTalnoRioApplication().getFacebookManager().inviteFriends(this, facebookId,
          getString(R.string.facebook_invite_name_text), mFacebookCallback);

    }
  }

  /**
   * Sends an SMS (mode 0) or email (mode 1) invitation on a background thread. A null or empty
   * list of failed recipients counts as success; any failure shows a dialog naming the contact.
   */
  private void inviteFriends(final int mode, final List<String> params, final String contactName) {
    if (!getTalnoRioApplication().getTalnoRioService().isOnline()) {
      getTalnoRioApplication().growl(this, R.string.not_online);
    }
    else {
      showCancellableProgress(null, getResources().getQuantityString(R.plurals.invite_sending_text, 1));

      new Thread() {

        @Override
        public void run() {

          final List<String> failed = getTalnoRioService().inviteFriends(mode, params);

          final boolean invitationSent = failed == null || failed.isEmpty();
          runOnUiThread(new Runnable() {
            public void run() {
              dismissProgress();

              if (invitationSent) {
                Toast
                    .makeText(
                        NewConversationAddPeopleActivity.this,
                        getResources().getQuantityString(R.plurals.invite_sent_invitations,
                            1), Toast.LENGTH_LONG).show();

              }
              else {
                DialogHelper.showOkDialog(NewConversationAddPeopleActivity.this, null,
                    getString(R.string.invite_failed_partially, contactName));
              }
            }
          });
        }
      }.start();
    }
  }

  /**
   * Both cursors are closed here: the initial match cursor and the last one returned by the
   * autocomplete filter.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mContactCursor != null) {
      mContactCursor.close();
    }
    if (mLastQueryCursor != null) {
      mLastQueryCursor.close();
    }
  }

  /**
   * The duplicate check uses the list's contains, so it depends on the person type's equals.
   */
  protected void addRecipient(IPerson person) {
    // Check if this person is already in the list.
    if (!contactAdapter.getPeople().contains(person)) {
      contactAdapter.addPerson(person);
    }
  }

  /**
   * Removes by contact id; addToConversationCallFailed passes the ids from the server's error
   * pairs.
   */
  protected void removeRecipient(String contactid) {
    contactAdapter.removePersonByContactid(contactid);
  }

  public void loadList() {

  }

  public IHDMessagingService getTalnoRioService() {
    return app.getTalnoRioService();
  }

  /**
   * A non-null message is read as code,value pairs, so "E1,5551234" becomes the line "E1:
   * 5551234". The i + 1 bound skips a trailing unpaired element.
   */
  public void onServiceError(Class typeOfTask, Exception serviceException, String message) {

    dismissProgress();

    if (message == null) {
      String string = getResources().getString(R.string.service_error);
      app.growl(this, string);
    }
    else {

      String msg = getResources().getString(R.string.unable_to_add_recipients) + "\n";
      String[] vals = message.split(",");
      for (int i = 0; i + 1 < vals.length; i = i + 2) {
        msg = msg + vals[i] + ": " + vals[i + 1] + "\n";
      }
      app.growl(this, msg);

    }
  }

  /**
   * The service's message is shown if there is one, otherwise a generic timeout text.
   */
  public void onServiceTimeout(Class typeOfTask, String message) {
    String m = message;
    if (m == null)
      m = getResources().getString(R.string.timeout_error);
    dismissProgress();
    app.growl(this, m);

  }

  public int getMenuResourceId() {
    return -1;
  }

  private Cursor mLastQueryCursor;
  private Cursor mContactCursor;

  public void reload() {
  }

  /**
   * Written by addToConversationCallFailed right before showDialog and read by onCreateDialog.
   */
  private Bundle dialogArgs;
  /**
   * Photo to attach when creating. It is cleared by setPhotoView on failure and by the footer's
   * remove button.
   */
  private Uri photoUri;

  private View empty;
  /**
   * Target conversation in add mode, read from the launching intent.
   */
  private String conversationId;

  /**
   * Progress for the background place lookup; gotPlace dismisses it.
   */
  public void gettingPlace() {
    showCancellableProgress();
  }

  /**
   * Fills the place footer, then stores the place so a later createConversation includes it.
   */
  public void gotPlace(IPlace place) {
    ((TextView) placeBox.findViewById(R.id.name)).setText(place.getName());
    ((TextView) placeBox.findViewById(R.id.address)).setText(place.getDisplayLocation());
    placeBox.setVisibility(View.VISIBLE);

    dismissProgress();
    this.place = place;
  }

  /**
   * SIZE_EXCEEDED only adds a growl and falls through, so it also gets the generic failure dialog.
   * ITEM_NOT_FOUND names errmsg in a dialog. Other codes, or a null errmsg, show the international
   * dialog for INVALID_COUNTRY or the generic one otherwise. Only unauthorized or
   * permission_required with an errmsg reach the contact lookup below.
   */
  public void createConversationCallFailed(String errorcode, String errmsg) {
    dismissProgress();

    if ("SIZE_EXCEEDED".equals(errorcode)) {
      getTalnoRioApplication().growl(this, R.string.too_many_users_in_conversation);
    }

    // We got error code ITEM_NOT_FOUND
    boolean phoneNumberNotFound = "ITEM_NOT_FOUND".equals(errorcode);
    
    if (phoneNumberNotFound) {

      new AlertDialog.Builder(NewConversationAddPeopleActivity.this)
          .setTitle(getString(R.string.creating_conversation_failed_title))
          .setMessage(getString(R.string.creating_conversation_user_not_found, errmsg))
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
          }).create().show();
    }

    else if ((!"unauthorized".equals(errorcode) && !"permission_required".equals(errorcode)) || errmsg == null) {
      if ("INVALID_COUNTRY".equals(errorcode)) {
        showCannotAddInternationalToGroup(false);
      }
      else {
        new AlertDialog.Builder(NewConversationAddPeopleActivity.this).setTitle(
            getString(R.string.creating_conversation_failed_title)).setMessage(
            getString(R.string.creating_conversation_failed_message)).setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface arg0, int arg1) {
              }
            }).create().show();
      }
    }

    else {
      // errmsg holds the recipient that could not be added.
      IPerson p = getTalnoRioApplication().getModel().getContacts().getByPhone(errmsg);
      // permission_required offers to enable remote delivery for the matching contact, or for a
      // person built from errmsg when it is a phone number, with id "msisdn_" plus that number.
      if ("permission_required".equals(errorcode)) {
        if (p != null) {
          showChangeSettingsAndOpenConversation(p);
          return;
        }
        if (TalnoRioUtils.isPhoneNumber(errmsg, false)) {
          IPerson unknown = new Person();
          unknown.setPhone(errmsg);
          unknown.setId("msisdn_" + errmsg);
          unknown.setContactType(IPerson.CONTACT_TYPE_BOBSLED_IMPORTED);
          showChangeSettingsAndOpenConversation(unknown);
          return;
        }
      }
      else if (p != null) {
        showInviteDialogForPerson(p);
        return;
      }

      String message;
      if (TalnoRioUtils.isEmailAddress(errmsg)) {
        message = getString(R.string.creating_conversation_failed_with_email, errmsg);
      }
      else {
        message = getString(R.string.creating_conversation_failed_with_number, errmsg);
      }

      new AlertDialog.Builder(NewConversationAddPeopleActivity.this).setTitle(
          getString(R.string.creating_conversation_failed_title)).setMessage(message).setPositiveButton(R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
          }).create().show();
    }

  }

  /**
   * The error list is code,id pairs. Input without a comma, including a null or empty one, gets a
   * growl (when non-empty) and the generic dialog. Otherwise each rejected id is removed from the
   * list and ITEM_EXISTS codes are counted.
   */
  public void addToConversationCallFailed(String errorcode, String errmsg) {
    dismissProgress();

    if ("SIZE_EXCEEDED".equals(errorcode)) {
      getTalnoRioApplication().growl(this, R.string.too_many_users_in_conversation);
    }

    int item_exist_count = 0;

    if (errmsg == null) {
      errmsg = "";
    }
    String[] ids = errmsg.split(",");
    if (ids.length == 1) {
      if (errmsg.length() > 0) {
        getTalnoRioApplication().growl(this, errmsg);

      }

      new AlertDialog.Builder(NewConversationAddPeopleActivity.this).setTitle(
          getString(R.string.adding_participant_failed_title)).setMessage(
          getString(R.string.creating_conversation_failed_message)).setPositiveButton(R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
          }).create().show();

    }
    else {
      // For "ITEM_EXISTS,user_1,ITEM_NOT_FOUND,msisdn_555" both ids are removed and the count is 1
      // of 2 pairs, so a failure dialog follows: total if the list is now empty, partial
      // otherwise.
      for (int i = 0; i < ids.length; i = i + 2) {
        String code = ids[i];
        String id = ids[i + 1];

        if ("ITEM_EXISTS".equals(code)) {
          item_exist_count++;
        }
        removeRecipient(id);
      }

      // Integer division gives the pair count. The "already in conversation" dialog is shown only
      // when every pair was ITEM_EXISTS.
      if (item_exist_count == (ids.length / 2)) {
        showDialog(ALL_USERS_ALREADY_IN_CONVERSATION);
      }
      else {
        dialogArgs = new Bundle();
        dialogArgs.putString(ERROR_LIST, errmsg);
        if (contactAdapter.getCount() < 1) {

          showDialog(FAILED_ADDING_TO_CONVERSATION_DIALOG);
        }
        else {
          showDialog(PARTIALLY_FAILED_ADDING_TO_CONVERSATION_DIALOG);
        }
      }
    }
  }

  /**
   * Returns the new conversation id as an OK result. For launches from a phone-number URI, the
   * same intent is retargeted with setClass to open GroupTextMessageListActivity so the
   * conversation is shown.
   */
  public void createConversationCallReturned(String conversationid) {

    Intent intent = new Intent();
    intent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);

    dismissProgress();

    setResult(Activity.RESULT_OK, intent);

    if (mOpeningChatFromNative) {

      intent.setClass(this, GroupTextMessageListActivity.class);
      startActivity(intent);
    }

    finish();
  }

  /**
   * Returns the affected conversation id as an OK result and closes the screen.
   */
  public void addToConversationCallReturned(String conversationid) {

    Intent intent = new Intent();
    intent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);

    dismissProgress();
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * In add mode the request is only queued, with no conversation id to return yet, so the screen
   * closes with RESULT_CANCELED after telling the user the people will be added once online.
   */
  public void addToConversationCallQueued() {
    getTalnoRioApplication().growl(this, R.string.added_when_online);
    dismissProgress();
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

}
