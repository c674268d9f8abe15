/*
 * Shows a message to be forwarded, lets the user pick recipients, then creates a new conversation
 * with them and shares the message into it. onCreate builds the selected-recipients list and its
 * adapter. onResume builds the autocomplete picker, the message preview, the button for choosing
 * existing conversations and the forward button, and all of these rely on the message and
 * conversation IDs read in onCreate. Picked contacts go from the autocomplete click handler into
 * mContactAdapter, and the forward button reads them back on a worker thread that calls the
 * service and local model, then returns to the UI thread to close the screen or report failure.
 * getBodyWithEmoticons turns raw text into HTML whose smiley images ImageGetter resolves.
 */
package com.obmeza.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.adapters.ContactQueryAdapter;
import com.obmeza.android.adapters.ForwardMessageContactsAdapter;
import com.obmeza.android.views.ContactListItemView;
import com.talnorio.api.resources.BriefConversation;
import com.talnorio.api.resources.WordsMatched;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.manager.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class ForwardMessageActivity extends TalnoRioActivity {

    /**
     * Intent extra containing the ID of the message we want to forward. 
     */
    public static final String MESSAGE_EXTRA = "com.talnorio.ForwardMessage.message";
    
    /**
     * Intent extra containing the ID of the conversation the initial message is in. 
     */
    public static final String CONVERSATION_EXTRA = "com.talnorio.ForwardMessage.conversation";
    public static final String SELECTED_CONVERSATIONS_EXTRA = "com.talnorio.ForwardMessage.selectedConversation";
    /**
     * Request to forward  
     */
    public static final int REQUEST_FORWARD = 0;
	/**
	 * Passed as the request code when SelectConversationsActivity is started; onActivityResult
	 * never checks request codes, only whether the result is RESULT_OK.
	 */
	public static final int RESULT_FINISHED = 7;

    /**
     * Holds the chosen recipients; created in onCreate so it exists before onResume wires the
     * forward button that reads it.
     */
    private ForwardMessageContactsAdapter mContactAdapter;
    private AutoCompleteTextView mFindContact;
    private ContactQueryAdapter mContactQueryAdapter;
    /**
     * Keeps the cursor from the most recent autocomplete filter query; each new constraint
     * replaces it.
     */
    private Cursor mLastQueryCursor;
	/**
	 * Shared between the list's touch listener, which writes the latest MotionEvent action, and
	 * its scroll listener, which reads it.
	 */
	private int mListViewTouchAction;
	private String mMessageId;
	private String mConversationId;
	/**
	 * Created on the UI thread when forwarding starts and dismissed from runOnUiThread callbacks
	 * once the worker thread finishes or fails.
	 */
	private ProgressDialog mProgressDialog;
	

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState, R.layout.forward_message);
        
        // Get data from intent.
        mMessageId = this.getIntent().getExtras().getString(MESSAGE_EXTRA);
        mConversationId = this.getIntent().getExtras().getString(CONVERSATION_EXTRA);
        
        // The selector uses two views - a button to select a contact from the drop-down list
        // and the ListView showing selected users.
        // Start by setting up the ListView to make sure the ListAdapter is linked.
        setUpContactView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selector uses two views - a button to select a contact from the drop-down list
        // and the ListView showing selected users.
        setUpContactSelectorView();
        setUpMessageView();
        setUpConversationButton();
        setUpDoForward();
    }
    

    /** {@inheritDoc} */
	@Override
	public int getMenuResourceId() {
		return 0;
	}
    
	
	/** {@inheritDoc}
	 */
	public void reload(){
	}
	
	/** {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData){
		// Any RESULT_OK coming back, for example from SelectConversationsActivity, is passed on to
		// this screen's caller and this screen closes; other result codes leave it open.
		super.onActivityResult(aRequestCode, aResultCode, aData);
		// Return from other activity
		if (aResultCode ==  Activity.RESULT_OK) {
			// If the message was forwarded finish from here
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

    
    private void setUpDoForward() {
    	final Button doForward = (Button) findViewById(R.id.do_forward);
    	doForward.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {    			
    			TalnoRioActivity activity = ForwardMessageActivity.this;
    			
		        // Show a progress dialog while we forward the message.
				mProgressDialog = ProgressDialog.show(activity, null, getResources().getString(R.string.forward_message_progress_dialog));
    		
				// The service and model calls run off the UI thread; every UI change after them
				// goes through runOnUiThread.
				new Thread(new Runnable() {
    				public void run() {
    					// Do the actual forwarding.

    					 	List<IPerson> selectedContacts = mContactAdapter.getSelectedContacts();
    	                    List<String> uid = new ArrayList<String>(selectedContacts.size());
    	                    List<String> phones = new ArrayList<String>();
    	                    List<String> emails = new ArrayList<String>();
    	                    // Sorts recipients by the synthetic ID prefix set in the autocomplete
    	                    // click handler: an ID of "msisdn_123" puts the person's phone in
    	                    // phones, "email_a@b" puts the email in emails, and any other ID goes
    	                    // to uid unchanged. Null entries are skipped.
    	                    for (IPerson contact : selectedContacts) {
    	                        // typed recipients carry a synthetic id: they go by phone or e-mail
    	                        if (null != contact && contact.getId().startsWith("msisdn_")) {
    	                            phones.add(contact.getPhone());
    	                        } else if (null != contact && contact.getId().startsWith("email_")) {
    	                            emails.add(contact.getEmail());
    	                        } else if (null != contact) {
    	                            uid.add(contact.getId());
    	                        }
    	                    }
    	                    
    	                    try {
                                // The new conversation is made only from the three recipient
                                // lists; every other argument is null or -1.
                                IConversation conv = getTalnoRioService().createConversation(uid, phones, emails, null, null, null, null, -1, null);
                                getTalnoRioApplication().getModel().getConversations().insert(conv);
                                if(conv != null){

                                        // Shares the original message, found by its conversation
                                        // and message IDs, into the newly created conversation.
                                        IMessage msg = getTalnoRioService().shareMessage(mConversationId, mMessageId, conv.getId(), null, null); 
                                        // The returned message is linked to its new conversation
                                        // by a BriefConversation that carries only the ID, before
                                        // it is saved locally.
                                        BriefConversation co = new BriefConversation();
                                        co.setId(conv.getId());
                                        msg.setConversation(co);
                                        getTalnoRioApplication().getModel().getMessages().insert(msg);
                                        // Marks the shared message as the new conversation's
                                        // latest one, using the message's own creation time.
                                        getTalnoRioApplication().getModel().getConversations().setLastMessage(conv.getId(), msg.getId(), msg.getCreatedAtTimestamp());
                                        // notify that a message was posted to the new conversation
                                        NotifyObject no = new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, conv.getId(), msg.getId(), null, null, -1L);
                                        no.notifyListeners(getTalnoRioApplication());
                                        }
                                
                            } catch(Exception e) {

                                // On any exception from the calls above, the dialog is closed, an
                                // error toast is shown and the method returns early, so the screen
                                // stays open and no result is set.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (mProgressDialog != null) {
                                            mProgressDialog.dismiss();
                                        }
                                        Toast.makeText(getApplicationContext(), R.string.forward_message_error, Toast.LENGTH_LONG).show();

                                    }
                                });
                            				
                                return;
    	                    }
                            // Finish and return to the caller.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Get rid of the progress dialog.
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                    }

                                    setResult(RESULT_OK);
                                    finish();
                                    return;
                                }
                            });
                        }
    				}).start();
    			}
    			
    		});
    }
    
    private void setUpConversationButton() {
    	Button showConversationsButton = (Button) findViewById(R.id.conversation_button);
    	showConversationsButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent(ForwardMessageActivity.this, SelectConversationsActivity.class);
    			// Hands the same message and source conversation IDs to the conversation picker so
    			// it can forward the message there itself.
    			intent.putExtra(CONVERSATION_EXTRA, mConversationId);
	            intent.putExtra(MESSAGE_EXTRA, mMessageId);
	            startActivityForResult(intent, RESULT_FINISHED  );            
    			
    		}
    	});
    }

    /**
     * Initialize the message body view with the message to be forwarded. 
     */
    private void setUpMessageView() {
        // The message must already be in the local model; its fields are used below without a null
        // check.
        IMessage message = getTalnoRioApplication().getModel().getMessages().getMessageById(mMessageId);
        
        ImageView imageView = (ImageView) findViewById(R.id.conversation_list_avatar);
        imageView.setVisibility(View.GONE);
        
        //we want to hide the message sender info as here we want to show the raw message content as thats more intuitive to the user (so that he can see what he is forwarding).
        TextView loginTextView = (TextView) findViewById(R.id.conversation_list_item_login_text);
        loginTextView.setVisibility(View.GONE);

        TextView bodyTextView = (TextView) findViewById(R.id.conversation_list_item_body_text);
        String msg = "";
        // With a sender, the text reads as the "on" string, the date as MM/dd/yy, the "at" string,
        // a 12-hour time with AM/PM marker, the sender's display name, the "said" string and a
        // colon, then the body in quotes with a leading space; without a sender, only the raw body
        // is shown.
        if (message.getSender() != null) {
        	String tsForward = (new DateTime(message.getCreatedAtTimestamp())).toString("MM/dd/yy");
        	String tsForwardTime = (new DateTime(message.getCreatedAtTimestamp())).toString("hh:mm aa");
        	String rawMessage = "";
        	if (message.getBody() != null) {
        		rawMessage = String.format(" \"%s\"", message.getBody());
        	}
        	String msgPrefix = String.format("%s %s %s %s %s %s:", getString(R.string.forward_message_text_on), tsForward, getString(R.string.forward_message_text_at), tsForwardTime, message.getSender().getDisplayName(), getString(R.string.forward_message_text_said));
            msg = msgPrefix + rawMessage;
        } else {
        	msg = message.getBody();
        }
        
		// 15 is the four Linkify flags for web, email, phone and map combined, so all of these are
		// turned into links.
		bodyTextView.setAutoLinkMask(15); // Needed to make links clickable
        bodyTextView.setText(getBodyWithEmoticons(msg, null)); //no word matching here as we're interested in seeing the raw message
        
        TextView placeTextView = (TextView)findViewById(R.id.conversation_list_item_place_text);
        View placeLayout = findViewById(R.id.place);
        IPlace placeResource = message.getPlace();
        // The place row is shown only when the place has an ID; its name is not linkified and the
        // ID is kept as the view's tag.
        if(placeResource != null && placeResource.getId() != null) {
            placeLayout.setVisibility(View.VISIBLE);
            placeTextView.setAutoLinkMask(0);
            placeTextView.setText(placeResource.getName());
            placeTextView.setTag(placeResource.getId());
        } else {
            placeLayout.setVisibility(View.GONE);
        }
        
        imageView = (ImageView) findViewById(R.id.conversation_list_item_image);
		IAttachment attachment = message.getAttachment();
		if (attachment != null) {
			String type = attachment.getType();
			// Video, audio and generic octet types get a fixed icon: audio gets the audio clip
			// icon and the rest get the video icon; any other type, images included, loads a
			// picture.
			if (type != null && (type.contains("video") || type.contains("audio") || type.contains("octet"))) {
				imageView.setAdjustViewBounds(true);
				imageView.setVisibility(View.VISIBLE);
				int iconResource = R.drawable.video_icon;
				if (type.contains("audio")) {
					iconResource = R.drawable.audioclip_icon;
				}
				imageView.setImageResource(iconResource);
			} else {
				imageView.setAdjustViewBounds(true);
				imageView.setVisibility(View.VISIBLE);
				// The thumbnail URL is preferred; the full attachment URL is used when the
				// thumbnail is null or empty.
				String imageUrl = message.getAttachment().getThumbnailUrl();
				if (imageUrl == null || imageUrl.length() == 0) {
					imageUrl = message.getAttachment().getUrl();
				}
				// Add the imageUrl as the tag, so that can check to see if the view is still mapped to the same image
				// when fetchAndDisplayImage calls back, to handle the case where the view is reused.
				imageView.setTag(imageUrl);
				ImageCache.getInstance().fetchAndDisplayImage(imageUrl,  imageView , android.R.drawable.gallery_thumb);
				// The large right padding keeps the body text clear of the image shown beside it.
				bodyTextView.setPadding(4, 2, 100, 2);
				bodyTextView.requestLayout();
			}
		}
    }
    
    /**
     * Initializes the contact selector view, including the
     * autocomplete adapter and a button to add a contact
     * to the contact list view.
     */
    private void setUpContactSelectorView() {
    	// Starts the adapter with the matches for an empty query, so the list has data before the
    	// user types.
    	Cursor cursor = getTalnoRioApplication().getModel().getContacts().getMatchesCursor("", null, false);
        mContactQueryAdapter = new ContactQueryAdapter(this, mModel, cursor, 2);

        // Filter
        final String countryCode = TalnoRioUtils.getCountryDialingCode(this);
        mContactQueryAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                // Search for locally available contacts.
                Cursor cursor = null;
                // A null constraint gives a null cursor, which leaves no suggestions.
                if (constraint == null) {
                    cursor = null;
                } else {
                    String firstArg = constraint.toString();
                    mLastQueryCursor = getTalnoRioApplication().getModel().getContacts().getFilteredCursor(firstArg, countryCode, true);
                    cursor = mLastQueryCursor;
                }
                return cursor;
            }
        });
        mContactQueryAdapter.setHasCheckbox(false);

        // Autocomplete adapter.
        mFindContact = (AutoCompleteTextView) findViewById(R.id.find_contact);
        mFindContact.setAdapter(mContactQueryAdapter);
        // Let the autocomplete list be as wide as the textfield.
        mFindContact.setDropDownWidth(-1);
        mFindContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // The dropdown state is read before the selection is handled, so the keyboard
                // hiding and the reopening at the end both depend on whether it was open at the
                // moment of the click.
                boolean isDropDownShowing = mFindContact.isPopupShowing();
                if (!isDropDownShowing) {
                    hideKeyboard(mFindContact);
                }

                if (view != null) {
                    ContactListItemView item = (ContactListItemView)view;
                    IPerson person = item.getPerson();
                    if (person != null) {
                        // A person with no ID whose name is still one of the "click to select"
                        // prompt strings gets an empty name, so the prompt text is never shown as
                        // a recipient.
                        if ((person.getId() == null &&
                        		(person.getDisplayName().equals(getResources().getString(R.string.click_to_select)) ||
                        		person.getDisplayName().equals(getResources().getString(R.string.click_to_select_email)))
                        			)){
                            person.setDisplayName("");
                        }
                        // A person with no ID is given a synthetic one that the forward thread
                        // decodes: the phone wins when present, so phone "123" becomes
                        // "msisdn_123", otherwise email "a@b" becomes "email_a@b".
                        if (person.getId() == null) {
                            // Since this person is not in the directory, we should use the phone, or email
                            // as a pole id.
                            String pole = (person.getPhone() != null) ? "msisdn_" + person.getPhone() : 
                                                                        "email_" + person.getEmail();
                            person.setId(pole);
                        }
                        addRecipient(person);
                        // Clears the field after each pick so the next recipient can be typed
                        // straight away.
                        ForwardMessageActivity.this.mFindContact.setText("");
                        ForwardMessageActivity.this.mFindContact.requestFocus();
                        hideKeyboard(ForwardMessageActivity.this.mFindContact);
                    }
                }

                // If the dropdown was closed when the item was clicked, it is opened again after
                // the pick.
                if (!isDropDownShowing) {
                    mFindContact.showDropDown();
                }
            }
            
        });
    }

    /**
     * Initializes the contact list view and the associted click handlers.
     */
    private void setUpContactView() {
        // The adapter also receives the forward button.
        mContactAdapter = new ForwardMessageContactsAdapter(this,(Button) findViewById(R.id.do_forward));
        final ListView contactList = (ListView)findViewById(R.id.contact_list);
        contactList.setAdapter(mContactAdapter);
        contactList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mListViewTouchAction = event.getAction();

                // While the finger drags, the list is moved down one pixel here and moved back one
                // pixel in onScroll below.
                if(mListViewTouchAction == MotionEvent.ACTION_MOVE){ // touched and dragged
                    contactList.scrollBy(0, 1);
                }
                // Returning false lets the ListView handle the touch as usual after this listener
                // has run.
                return false;
            }
        });
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Undo the nudge applied in the touch listener while dragging.
                if (mListViewTouchAction == MotionEvent.ACTION_MOVE){
                    contactList.scrollBy(0, -1);
                }
            }
        });
    }

    /**
     * Adds a new contact to the contact list view when the user
     * selects a contact from the dropdown.
     * @param contact
     */
    private void addRecipient(IPerson contact) {
        // Does nothing when the list adapter has not been created yet.
        if (mContactAdapter != null) {
            mContactAdapter.addContact(contact);
        }
    }
    
    /**
     * Resolves the image names written into the HTML by getBodyWithEmoticons to bundled smiley
     * drawables; names that are not listed return null.
     */
    private class ImageGetter implements Html.ImageGetter {
    	   public Drawable getDrawable(String source) {
    	      int drawableId = 0;
    	      if(source.equals("smiley_1.png")) {
    	         drawableId = R.drawable.smiley_1;
    	      } else if(source.equals("smiley_2.png")) {
    	         drawableId = R.drawable.smiley_2;
    	      } else if(source.equals("smiley_3.png")) {
    	         drawableId = R.drawable.smiley_3;
    	      } else if(source.equals("smiley_4.png")) {
      	         drawableId = R.drawable.smiley_4;
      	      } else if(source.equals("smiley_5.png")) {
      	         drawableId = R.drawable.smiley_5;
      	      } else if(source.equals("smiley_6.png")) {
      	         drawableId = R.drawable.smiley_6;
      	      } else if(source.equals("smiley_7.png")) {
      	         drawableId = R.drawable.smiley_7;
      	      } else if(source.equals("smiley_8.png")) {
      	         drawableId = R.drawable.smiley_8;
      	      } else if(source.equals("smiley_9.png")) {
      	         drawableId = R.drawable.smiley_9;
      	      } else if(source.equals("smiley_10.png")) {
      	         drawableId = R.drawable.smiley_10;
      	      } else if(source.equals("smiley_11.png")) {
      	         drawableId = R.drawable.smiley_11;
      	      } else if(source.equals("smiley_12.png")) {
      	         drawableId = R.drawable.smiley_12;
      	      } else if(source.equals("smiley_13.png")) {
      	         drawableId = R.drawable.smiley_13;
      	      } else if(source.equals("smiley_14.png")) {
      	         drawableId = R.drawable.smiley_14;
      	      }  else if(source.equals("smiley_15.png")) {
      	         drawableId = R.drawable.smiley_15;
      	      }  else if(source.equals("smiley_16.png")) {
        	     drawableId = R.drawable.smiley_16;
        	  }else {
    	         return null;
    	      }

    	      Drawable d = getResources().getDrawable(drawableId);
    	      // Every smiley is drawn in a fixed 30 by 30 box whatever the drawable's own size.
    	      d.setBounds(0, 0, 30, 30);
    	      return d;    	                	      
    	   }
    }
    
    // emoji matching
    public Spanned getBodyWithEmoticons(String aRawBody, List<WordsMatched> aWordsMatchedList) {
    	// A null body gives a null result, which setText shows as empty.
    	if (aRawBody == null) {
    		return null;
    	}
    	String s1 = aRawBody;
    	if (aWordsMatchedList != null) {
	    	for (WordsMatched wordsMatched : aWordsMatchedList) {
	    		if (wordsMatched == null || wordsMatched.mMatch == null) {
	    			continue;
	    		}
	            // Matches are found and underlined case-insensitively.
	            int start = s1.toLowerCase().indexOf(wordsMatched.mMatch.toLowerCase());
		        int end = start + wordsMatched.mMatch.length();
		        if (start < 0 ||  end - start != wordsMatched.mMatch.length() || end > s1.length()) {
		        	continue;  // something wrong in words matching.
		        }
		        String tmp = s1.substring(start, end);
		        // The underline markers are written in escaped form with no literal "<", so the
		        // escaping step below leaves them alone; they become real <u> tags just before
		        // parsing.
		        s1 = Pattern.compile(Pattern.quote(tmp), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(s1).replaceAll("&lt;u&gt;1$0&lt;/u&gt;1");
	    	}
    	}
        // Escaping every '<' keeps user text from being read as tags. From here on a typed "<3"
        // reads "&lt;3", which is why that form is matched below.
        s1 = s1.replaceAll("<", "&lt;");
        s1 = s1.replaceAll("(?:\n|\r\n)", "<br>");
        // The "://" of links is written as entities so the ":/" face below cannot replace it;
        // Html.fromHtml decodes the entities back into the original characters.
        s1 = s1.replaceAll("http://", "http&#58;&#47;/");
        s1 = s1.replaceAll("https://", "https&#58;&#47;/");
    	// Only "<" is escaped above, so faces that start with ">" still match their literal text.
    	s1 = s1.replaceAll("(>:-\\))", "<img src=\"smiley_16.png\"/>");
    	s1 = s1.replaceAll("(>:\\))", "<img src=\"smiley_16.png\"/>");
    	s1 = s1.replaceAll("(&lt;3)", "<img src=\"smiley_7.png\"/>");
        // Times like "10:05" have ":0" encoded as "10&#58;&#48;5", so the ":0" face below does not
        // match inside them.
        s1 = s1.replaceAll("(\\d{2})(:0)(\\d{1})", "$1&#58;&#48;$3");
	    // The "O:-)" and "o:)" forms are replaced before ":)" and ":-)" so that those shorter
	    // faces do not eat the end of the longer ones.
	    s1 = s1.replaceAll("(O:-\\))", "<img src=\"smiley_6.png\"/>");
	    s1 = s1.replaceAll("(O:\\))", "<img src=\"smiley_6.png\"/>");
	    s1 = s1.replaceAll("(o:\\))", "<img src=\"smiley_6.png\"/>");
	    s1 = s1.replaceAll("(o:-\\))", "<img src=\"smiley_6.png\"/>");
	    s1 = s1.replaceAll("(:\\))", "<img src=\"smiley_1.png\"/>");
	    s1 = s1.replaceAll("(:-\\))", "<img src=\"smiley_1.png\"/>");
	    // ":o)" runs before the ":o" face further down so that it becomes one smiley and not a
	    // smiley followed by ")".
	    s1 = s1.replaceAll("(:o\\))", "<img src=\"smiley_1.png\"/>");
	    s1 = s1.replaceAll("(=\\))", "<img src=\"smiley_1.png\"/>");
	    s1 = s1.replaceAll("(:D)", "<img src=\"smiley_2.png\"/>");
	    s1 = s1.replaceAll("(:-D)", "<img src=\"smiley_2.png\"/>");
	    s1 = s1.replaceAll("(:\\()", "<img src=\"smiley_3.png\"/>");
	    s1 = s1.replaceAll("(:-\\()", "<img src=\"smiley_3.png\"/>");
	    s1 = s1.replaceAll("(:X)", "<img src=\"smiley_4.png\"/>");
	    s1 = s1.replaceAll("(:-X)", "<img src=\"smiley_4.png\"/>");
	    s1 = s1.replaceAll("(:x)", "<img src=\"smiley_4.png\"/>");
	    s1 = s1.replaceAll("(:-x)", "<img src=\"smiley_4.png\"/>");
	    s1 = s1.replaceAll("(:P)", "<img src=\"smiley_5.png\"/>");
	    s1 = s1.replaceAll("(:-P)", "<img src=\"smiley_5.png\"/>");
	    s1 = s1.replaceAll("(:p)", "<img src=\"smiley_5.png\"/>");
	    s1 = s1.replaceAll("(:-p)", "<img src=\"smiley_5.png\"/>");
	    s1 = s1.replaceAll("(<3)", "<img src=\"smiley_7.png\"/>");
	    s1 = s1.replaceAll("(:/)", "<img src=\"smiley_8.png\"/>");
	    s1 = s1.replaceAll("(:-/)", "<img src=\"smiley_8.png\"/>");
	    s1 = s1.replaceAll("(:\\\\)", "<img src=\"smiley_8.png\"/>");
	    s1 = s1.replaceAll("(:-\\\\)", "<img src=\"smiley_8.png\"/>");
	    s1 = s1.replaceAll("(:'\\()", "<img src=\"smiley_9.png\"/>");
	    s1 = s1.replaceAll("(:'-\\()", "<img src=\"smiley_9.png\"/>");
	    s1 = s1.replaceAll("(;\\*\\()", "<img src=\"smiley_9.png\"/>");
	    s1 = s1.replaceAll("(:-\\*)", "<img src=\"smiley_10.png\"/>");
	    s1 = s1.replaceAll("(:\\*)", "<img src=\"smiley_10.png\"/>");
	    s1 = s1.replaceAll("(B-\\))", "<img src=\"smiley_11.png\"/>");
	    s1 = s1.replaceAll("(B\\))", "<img src=\"smiley_11.png\"/>");
	    s1 = s1.replaceAll("(8-\\))", "<img src=\"smiley_11.png\"/>");
	    s1 = s1.replaceAll("(8\\))", "<img src=\"smiley_11.png\"/>");
	    s1 = s1.replaceAll("(;\\))", "<img src=\"smiley_12.png\"/>");
	    s1 = s1.replaceAll("(;-\\))", "<img src=\"smiley_12.png\"/>");
	    s1 = s1.replaceAll("(;D)", "<img src=\"smiley_12.png\"/>");
	    s1 = s1.replaceAll("(;-D)", "<img src=\"smiley_12.png\"/>");
	    s1 = s1.replaceAll("(\\*\\))", "<img src=\"smiley_12.png\"/>");
	    s1 = s1.replaceAll("(\\*-\\))", "<img src=\"smiley_12.png\"/>");
	    s1 = s1.replaceAll("(:-O)", "<img src=\"smiley_13.png\"/>");
	    s1 = s1.replaceAll("(:O)", "<img src=\"smiley_13.png\"/>");
	    s1 = s1.replaceAll("(:-o)", "<img src=\"smiley_13.png\"/>");
	    s1 = s1.replaceAll("(:o)", "<img src=\"smiley_13.png\"/>");
	    s1 = s1.replaceAll("(:-0)", "<img src=\"smiley_13.png\"/>");
	    // Runs after the time step above, so a string such as "10:05" has already lost its ":0"
	    // and is left alone.
	    s1 = s1.replaceAll("(:0)", "<img src=\"smiley_13.png\"/>");
	    s1 = s1.replaceAll("(\\|-\\))", "<img src=\"smiley_14.png\"/>");
	    s1 = s1.replaceAll("(I-\\))", "<img src=\"smiley_14.png\"/>");
	    s1 = s1.replaceAll("(:S)", "<img src=\"smiley_15.png\"/>");
	    s1 = s1.replaceAll("(:-S)", "<img src=\"smiley_15.png\"/>");
	    s1 = s1.replaceAll("(:s)", "<img src=\"smiley_15.png\"/>");
	    s1 = s1.replaceAll("(:-s)", "<img src=\"smiley_15.png\"/>");
	    
	    // Turns the escaped underline markers from the word matching into real tags only now, once
	    // all escaping and smiley replacement has been done.
	    s1 = s1.replaceAll("&lt;u&gt;1", "<u>");
	    s1 = s1.replaceAll("&lt;/u&gt;1", "</u>");
    	// No tag handler is passed, so only the tags Html.fromHtml supports, here br, img and u,
    	// are rendered.
    	return Html.fromHtml(s1, new ImageGetter(), null);
    }    
    

}
