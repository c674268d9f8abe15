/*
 * Shows the device address book as a searchable, sorted list and badges each contact by how
 * messages reach its numbers. Each onResume starts InitTask, which loads the user, the address
 * book and stored message deliveries off the main thread. handleInitTaskResult then wraps, sorts
 * and re-filters that list, and sets initialized, which gates later refreshes from address book
 * changes and newly stored deliveries. Typing in the search field runs ContactsItemFilter over the
 * full list into adapterList, which the adapter shows, and a search with no matches offers to
 * create a contact from the typed text. A contact created in the system editor comes back as a URI
 * in onActivityResult and is opened once the next load finds it.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.app.util.CircleTransform;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ContactListener;
import com.obnezo.sdk.app.ContactManager;
import com.obnezo.sdk.app.ExternalDataManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.util.ValueUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class ContactsFragment extends ListFragment
    implements ContactListener, ContactsFilterListener {
  private static final String TAG = "app_ContactsFragment";
  private static final int REQ_CREATE_CONTACT = 1;

  private Log log;

  private ContactsAdapter adapter;

  private User user;
  /**
   * Full, sorted list of every loaded contact; each load replaces it, and both the filter and
   * delivery updates read it.
   */
  private List<ContactsItem> contacts;
  /**
   * Backing list of the adapter, holding only the items that matched the last filter run; they are
   * the same objects as in contacts, so updating an item in contacts changes its shown row.
   */
  private List<ContactsItem> adapterList;
  private Comparator<ContactsItem> comparator = new ContactsComparator();
  /**
   * Latest known delivery per mobile number; a later delivery for the same number overwrites the
   * earlier one.
   */
  private HashMap<String, MessageDelivery> msgDeliveries;

  private TextWatcher filterTextWatcher;
  private EditText searchEditText;
  private LinearLayout addThisContactLayout;

  private InitTask initTask;

  /**
   * True while paused; load results and delivery callbacks arriving then are not applied to the
   * list.
   */
  private boolean paused;
  /**
   * False until a load has been applied since the last onResume; address book changes and stored
   * deliveries trigger no refresh until then.
   */
  private boolean initialized;
  /**
   * URI string of a contact just created in the system editor; onActivityResult sets it, the next
   * load looks it up, and it is cleared once handled or when the fragment pauses.
   */
  private String contactUri;

  public static ContactsFragment newInstance() {
    return new ContactsFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    contacts = new ArrayList<ContactsItem>();
    adapterList = new ArrayList<ContactsItem>();
    msgDeliveries = new HashMap<String, MessageDelivery>();
    filterTextWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit to the search field re-filters the list with the new text.
        adapter.getFilter().filter(s);
      }
    };
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    getListView();
    addThisContactLayout = (LinearLayout) getView().findViewById(R.id.add_this_contact);
    addThisContactLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleAddThisContact();
      }
    });

    searchEditText = (EditText) getView().findViewById(R.id.filter_contacts);
    searchEditText.addTextChangedListener(filterTextWatcher);

    // The new-contact button is looked up in the hosting activity's layout rather than in this
    // fragment's view, and opens an empty insert form.
    ImageButton ib = (ImageButton) getActivity().findViewById(R.id.button_new_contact);
    ib.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleCreateNewContact(null, null);
      }
    });

    // The adapter shows adapterList, which stays empty until a filter run publishes results.
    adapter = new ContactsAdapter(getActivity(), R.layout.contacts_item, adapterList);

    setListAdapter(adapter);
  }

  @Override
  public void onPause() {
    super.onPause();

    paused = true;
    // Launching the contact editor pauses this fragment first; Android delivers the activity
    // result before the next onResume, so onActivityResult sets the URI again after this reset.
    contactUri = null;

    ContactManager cm = AppManager.getContactManager();
    cm.removeListener(this);

    if (initTask != null) {
      // A load still running is cancelled; its background steps check isCancelled and stop early.
      initTask.cancel(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (!MainActivity.checkLoggedOut(getActivity())) {
      paused = false;
      // Reset so address book and delivery callbacks wait until this resume's load has been
      // applied.
      initialized = false;
      // Clears any old search so the fresh list is filtered with empty text.
      searchEditText.setText("");

      ContactManager cm = AppManager.getContactManager();
      cm.addListener(this);

      initTask = new InitTask();

      // From API 11 a plain execute runs tasks one at a time on a serial executor, so the thread
      // pool is used to avoid queueing behind other AsyncTasks.
      if (Build.VERSION.SDK_INT >= 11) {
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactUri);
      } else {
        initTask.execute(contactUri);
      }
    }
  }

  @Override
  public void onContactRequestFinished(AppRequest request, Bundle values) {
  }

  @Override
  public void onContactRequestFailed(AppRequest req, RequestError error) {
  }

  @Override
  public void onContactsStored(List<Contact> contacts) {
  }

  @Override
  public void onAddressBookChanged(boolean selfChange, Uri uri) {
    // Reloads only after this resume's first load has been applied; that load already cleared
    // contactUri, so no contact is opened by this reload.
    if (!paused && initialized) {
      initTask = new InitTask();

      if (Build.VERSION.SDK_INT >= 11) {
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        initTask.execute();
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && data != null) {
      switch (requestCode) {
        case REQ_CREATE_CONTACT: {
          Uri uri = data.getData();

          if (uri != null) {
            // Stored so the load started by the following onResume looks this contact up and opens
            // it.
            contactUri = uri.toString();
          }
          break;
        }
      }
    }
  }

  @Override
  public void onMessageDeliveriesStored(List<MessageDelivery> list) {
    for (MessageDelivery md : list) {
      msgDeliveries.put(md.mobileNumber, md);
    }

    // Before the first load is applied, deliveries are only stored; the loaded items pick them up
    // when their rows are drawn.
    if (!paused && initialized) {
      updateContactsItems();
      adapter.notifyDataSetChanged();
    }
  }

  private void updateContactsItems() {
    // One scratch list serves every item and is cleared before each update, so numbers matched for
    // one contact never count toward the next.
    List<MessageDelivery> mdBuf = new ArrayList<MessageDelivery>();

    for (ContactsItem item : contacts) {
      mdBuf.clear();
      item.update(msgDeliveries, mdBuf);
    }
  }

  private void handleCreateNewContact(String phone, String name) {
    // Opens the system editor for a new raw contact, prefilled with whichever of phone and name is
    // non-empty; the result returns to onActivityResult under REQ_CREATE_CONTACT.
    final Intent intent = new Intent(Intent.ACTION_INSERT);
    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

    if (!TextUtils.isEmpty(phone)) {
      intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
    }

    if (!TextUtils.isEmpty(name)) {
      intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
    }

    // Send with result so we can retrieve the new contact URI
    intent.putExtra("finishActivityOnSaveCompleted", true);
    startActivityForResult(intent, REQ_CREATE_CONTACT);
  }

  private void filter() {
    EditText et = (EditText) getView().findViewById(R.id.filter_contacts);
    // Re-runs the adapter's filter with the text currently in the search field, so a reload keeps
    // the user's search.
    adapter.getFilter().filter(et.getText());
  }

  private void handleInitTaskResult(List<Object> list) {
    // A null list means the load found no user, was cancelled, or a manager returned null; the
    // current list is kept unchanged then.
    if (paused || list == null) {
      return;
    }

    user = (User) list.get(0);

    @SuppressWarnings("unchecked")
    List<MessageDelivery> mdBuf = (List<MessageDelivery>) list.get(1);

    for (MessageDelivery md : mdBuf) {
      msgDeliveries.put(md.mobileNumber, md);
    }

    @SuppressWarnings("unchecked")
    List<ContactsItem> contacts = (List<ContactsItem>) list.get(2);
    this.contacts = contacts;
    Collections.sort(this.contacts, comparator);

    // The filter is re-run after `contacts` is replaced so the current search text applies to the
    // new list. The cached filter is dropped so getFilter builds a new one around the list
    // `contacts` now points to.
    adapter.filter = null;
    filter();
    initialized = true;

    // The created contact opens only on the load that follows its creation; if the lookup found
    // nothing, a warning dialog is shown instead.
    if (!TextUtils.isEmpty(contactUri)) {
      AddressBookContact contact = (AddressBookContact) list.get(3);

      if (contact != null) {
        openContactActivity(contact.getDisplayName(), contact.lookupKey);
      } else {
        showWarningDialog(R.string.app_dialog_contact_missing);
      }

      contactUri = null;
    }
  }

  private void setAvatar(AddressBookContact contact, ImageView imageView) {
    Picasso picasso = Picasso.with(getActivity());
    // Rows are recycled, so pending loads for this contact and any load still bound to this view
    // are cancelled, and the image is cleared before a new one starts; otherwise an earlier
    // contact's avatar could land in the row.
    picasso.cancelTag(contact.lookupKey);
    picasso.cancelRequest(imageView);
    imageView.setImageDrawable(null);

    if (contact.avatarUri != null) {
      // Contacts without an avatar URI keep the cleared image; tagging by lookup key lets a later
      // call for the same contact cancel this load.
      picasso.load(contact.avatarUri)
          .noPlaceholder()
          .resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height)
          .centerCrop()
          .tag(contact.lookupKey)
          .transform(new CircleTransform())
          .into(imageView);
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The position indexes the filtered adapter list, not contacts.
    ContactsItem c = adapter.getItem(position);

    if (c != null) {
      openContactActivity(c.contact.getDisplayName(), c.contact.lookupKey);
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.contacts_fragment, container, false);
    return v;
  }

  private void showWarningDialog(int msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(msg);

    builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // nothing
      }
    });

    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // nothing
      }
    });

    builder.show();
  }

  private void openContactActivity(String title, String lookupKey) {
    Intent intent = new Intent(getActivity(), ContactActivity.class);
    intent.putExtra("title", title);
    intent.putExtra("lookupkey", lookupKey);
    startActivity(intent);
  }

  private void fillContactView(View row, ContactsItem c) {
    // The holder caches child views in the row's tag, so findViewById runs only the first time a
    // row is filled.
    ViewHolder v = (ViewHolder) row.getTag();

    if (v == null) {
      v = new ViewHolder();
      v.title = (TextView) row.findViewById(R.id.title);
      v.image = (ImageView) row.findViewById(R.id.avatar);
      v.initials = (TextView) row.findViewById(R.id.initials);
      v.badge = (ImageView) row.findViewById(R.id.badge);
      row.setTag(v);
    }

    Resources res = getResources();
    String val;

    val = c.contact.getDisplayName();
    // An empty display name shows a placeholder string instead of a blank title.
    v.title.setText((val.length() == 0) ?
                    res.getString(R.string.app_name_empty) : val);

    val = c.contact.getInitials();
    // Upper-casing happens after the placeholder is chosen, so the placeholder is upper-cased too.
    v.initials.setText(((val.length() == 0) ?
                        res.getString(R.string.app_initials_title_empty) : val).toUpperCase());

    setAvatar(c.contact, v.image);

    int r = c.getBadgeResource();

    // -1 means no badge, for contacts without an SMS or IP delivery.
    if (r == -1) {
      v.badge.setVisibility(View.GONE);
    } else {
      v.badge.setVisibility(View.VISIBLE);
      v.badge.setImageResource(r);
    }
  }

  @Override
  public void onFilterResult(String constraint, int size) {
    // With no matches and non-blank search text, the add-this-contact row is shown; with no
    // matches and only blank text, its visibility is left as it was.
    if (size > 0) {
      addThisContactLayout.setVisibility(View.GONE);
    } else if (constraint.trim().length() > 0) {
      addThisContactLayout.setVisibility(View.VISIBLE);
    }
  }

  private void handleAddThisContact() {
    String s = searchEditText.getText().toString();
    String phone = null;
    String name = null;

    // The whole text must be a plus sign or digit followed by at least one digit to count as a
    // phone number: "+4930" and "0151" become phones, while "5", "0151 234" and "Anna" go in as
    // names.
    if (Pattern.matches("(^[+\\d])\\d+", s)) {
      phone = s;
    } else {
      name = s;
    }

    handleCreateNewContact(phone, name);
  }


  class ViewHolder {
    ImageView badge;
    ImageView image;
    TextView initials;
    TextView title;
  }

  /**
   * ArrayAdapter over adapterList whose filter is built lazily around the current contacts list.
   */
  private class ContactsAdapter extends ArrayAdapter<ContactsItem> {
    private Filter filter;
    private List<MessageDelivery> buf = new ArrayList<MessageDelivery>();

    public ContactsAdapter(Context context, int textViewResourceId, List<ContactsItem> contacts) {
      super(context, textViewResourceId, contacts);
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;

      if (row == null) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        row = inflater.inflate(R.layout.contacts_item, parent, false);
      }

      ContactsItem c = getItem(position);

      if (c != null) {
        // Items whose delivery channel is still null are matched against the stored deliveries
        // each time they are drawn; buf is shared scratch space, cleared before each use.
        if (c.deliveryVia == null) {
          buf.clear();
          c.update(msgDeliveries, buf);
        }

        fillContactView(row, c);
      }

      return row;
    }

    @Override
    public Filter getFilter() {
      if (filter == null) {
        filter = new ContactsItemFilter(this, contacts, ContactsFragment.this);
      }

      return filter;
    }
  }

  private class ContactsComparator implements Comparator<ContactsItem> {
    @Override
    public int compare(ContactsItem lc, ContactsItem rc) {
      String lcdn = lc.contact.getDisplayName();
      String rcdn = rc.contact.getDisplayName();

      // An empty or null name never counts as starting with a dialable character.
      boolean ld = (!TextUtils.isEmpty(lcdn) && ValueUtils.isDialable(lcdn.charAt(0)));
      boolean rd = (!TextUtils.isEmpty(rcdn) && ValueUtils.isDialable(rcdn.charAt(0)));

      int result;

      // names starting with a dialable character are sorted after the others
      if (ld && !rd) {
        result = 1;
      } else if (rd && !ld) {
        result = -1;
      } else {
        // Names in the same group compare ignoring case, so "bob" sorts after "Alice".
        result = lcdn.compareToIgnoreCase(rcdn);
      }

      return result;
    }
  }

  /**
   * Returns null unless a user exists, both manager lists are non-null and the task was not
   * cancelled.
   */
  private class InitTask extends AsyncTask<String, Void, List<Object>> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected List<Object> doInBackground(String... params) {
      List<Object> list = null;

      UserManager um = AppManager.getUserManager();
      User user = um.getUser();

      if (user != null && !isCancelled()) {
        ContactManager cm = AppManager.getContactManager();
        AddressBookContact contact = null;

        // The only parameter is contactUri from onResume; reloads after address book changes pass
        // none.
        if (params.length > 0 && params[0] != null) {
          contact = cm.getAddressBookContact(null, params[0]);
        }

        List<AddressBookContact> abBuf = cm.getAddressBookContacts();

        if (abBuf != null && !isCancelled()) {
          List<MessageDelivery> mdBuf = cm.getMessageDeliveries();

          if (mdBuf != null && !isCancelled()) {
            ExternalDataManager edm = AppManager.getExternalDataManager();
            edm.getExternalData();

            List<ContactsItem> contacts = new ArrayList<ContactsItem>();

            for (AddressBookContact c : abBuf) {
              contacts.add(new ContactsItem(c));
            }

            // The order is fixed and read by index in handleInitTaskResult: user, deliveries,
            // items, then the looked-up contact, which may be null.
            list = new ArrayList<Object>();
            list.add(user);
            list.add(mdBuf);
            list.add(contacts);
            list.add(contact);
          }
        }
      }

      return list;
    }

    @Override
    protected void onPostExecute(List<Object> result) {
      handleInitTaskResult(result);
      // Clearing the reference stops onPause from cancelling a task that has already finished.
      initTask = null;
    }

    @Override
    protected void onCancelled() {
      initTask = null;
    }
  }
}
