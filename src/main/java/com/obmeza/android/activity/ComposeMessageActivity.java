/*
 * Screen for writing a text message with an optional place and one media attachment (photo, audio
 * or video). onCreate fills the place and attachment from intent extras and may open a picker
 * right away. Picker and dialog results arrive in onActivityResult and the callback methods, which
 * set place, mediaUri and mediaType and then re-run checkSendability. On send, the content is
 * either returned to the caller as a result intent, or, when "user_ids" or "phones" extras are
 * present, queued as a new conversation whose outcome comes back through
 * conversationUpdateReceiver. onResume and onPause register and unregister the broadcast receivers
 * and location requests in pairs.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.obmeza.android.backgroundTasks.SearchPlacesBackgroundTask;
import com.obmeza.android.content.PhotoContentProvider;
import com.obmeza.android.utils.ui.QuickAction;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.NotifyObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity dealing with composing a new message to the group, or a caption to a photo
 */
public class ComposeMessageActivity extends TalnoRioActivity implements
        PhotoContentProvider.InsertResponder,   				
        SearchPlacesBackgroundTask.SearchPlacesResponder {

    /**
     * Intent extra keys read from the starting intent; PLACE_EXTRA and TEXT_EXTRA also key the
     * result intent built in sendMessage. For the PICK_* and TAKE_PHOTO keys only their presence
     * matters, not their values.
     */
    public final static String PLACE_EXTRA = "place_extra";
    public final static String TEXT_EXTRA = "text_extra";
    public final static String CONVERSATIONID_EXTRA = "CONVERSATIONID_EXTRA";
    public final static String PHOTO_EXTRA = "PHOTO_EXTRA";
    public final static String TAKE_PHOTO_EXTRA = "TAKE_PHOTO_EXTRA";
    public final static String PICK_PHOTO_EXTRA = "PICK_PHOTO_EXTRA";
    public final static String PICK_PLACE_EXTRA = "PICK_PLACE_EXTRA";
    public final static String ATTACHMENTS_DISABLED = "attachments_disabled";
    public final static String PICK_AUDIO_EXTRA = "PICK_AUDIO_EXTR";
    public final static String PICK_VIDEO_EXTRA = "PICK_VIDEO_EXTR";

    private static final String LOG_TAG = "HDM.ComposeMessageActivity";

    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult; each must
     * stay distinct.
     */
    private static final int REQUEST_PICK_PLACE = 0;
    private static final int REQUEST_CHOOSE_PHOTO_FROM_LIBRARY = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;
    private static final int REQUEST_CHOOSE_AUDIO = 3;
    private static final int REQUEST_CHOOSE_VIDEO = 4;

    /**
     * Ids for showDialog, built in onCreateDialog.
     */
    protected static final int DIALOG_CHOOSE_PHOTO_METHOD = 0;
    private static final int DIALOG_CHOOSE_ATTACHMENT_TYPE = 1;
    private static final int DIALOG_PICK_EMOTICON = 4;

    /**
     * Set to true by the camera path and to false by the photo library path, then passed to
     * createConversation.
     */
    private boolean takenFromCamera;

	protected EditText noteText;
	private TextView placeDetailLocationText;
	private CheckBox locationCheckBox;
	private ImageView photoPreview;
	private Button sendButton;
	protected TextView charCount;
	private Uri mediaUri;
	/**
	 * Kind of the attachment in mediaUri: 0 for a photo, 1 for audio, 2 for video. It selects the
	 * media store column in sendMessage and is returned as "media_type".
	 */
	private int mediaType;
	/**
	 * Filled only when a photo is sent as a new conversation, from the last path segment of
	 * mediaUri.
	 */
	private int photoOrientation;

    /**
     * One-shot location receiver created in each onResume; it is null once it has unregistered
     * itself or onPause has removed it.
     */
    private BroadcastReceiver receiver;
	/**
	 * Main-thread handler, used to post the failure message in createConversationCallFailed.
	 */
	private Handler handler = new Handler();
	private TalnoRioApplication app;
	/**
	 * Currently shown place. It is sent only while locationCheckBox is checked, and null means no
	 * place is shown.
	 */
	private Place place;
	private String conversationId;
	private QuickAction currentQuickAction;

	/**
	 * Set once the first location broadcast arrives, so the nearby-place search runs at most once
	 * per activity instance.
	 */
	private boolean hasReceivedLocation = false;

	/**
	 * True while the picker launched from onCreate has not yet returned a result.
	 */
	private boolean initialPickerPending = false;

	/**
	 * Nothing is set up unless the user is authenticated. In that case the views are wired first,
	 * because setPlace and the pickers below use them.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.compose_message);
        if (isAuthenticated()) {
            setUpViews();

            app = getTalnoRioApplication();
            needsLocationUpdate = true;

            // See if the intent already has a place
            Intent intent = getIntent();
            boolean searchNearby = false;
            Location location = null;
            // The place is chosen in order: the place in the intent, then the application's nearby
            // place, then none. Only a place that came in the intent pre-checks the location box.
            Place place = (Place) intent.getSerializableExtra(PLACE_EXTRA);
            Place nearbyPlace = app.getNearbyPlace();

            // We want to set the place to the one in the intent if it has one. If no place's in the intent,
            // then set it to the application's current place. If it doesn't have one, then set it to null.

            if (place != null) {
            	// If you started the Compose screen with an actual place, make sure we default the checkbox to be
            	// checked
                setPlace(place);
                locationCheckBox.setChecked(true);
            } else if (nearbyPlace != null) {
                // A nearby place is shown but the checkbox stays unchecked, so it is not sent
                // unless the user checks it.
                setPlace(nearbyPlace);
            }  else if (searchNearby && app.getTalnoRioService().isOnline()) {
                findMeWithLocation(location);
            } else {
                setPlace(null);
            }

            // Set before any picker is launched. onActivityResult reads and clears it, so only the
            // first result after creation can close the screen on cancel.
            initialPickerPending = true;
            if (intent.hasExtra(PICK_PHOTO_EXTRA)) {
                choosePhotoFromLibrary();
            } else if (intent.hasExtra(PICK_VIDEO_EXTRA)){
            	chooseVideoFromLibrary();
            } else if (intent.hasExtra(PICK_AUDIO_EXTRA)){
            	chooseAudioFromLibrary();
            } else if (intent.hasExtra(TAKE_PHOTO_EXTRA)) {
                takePhotoFromCamera();
            } else if (intent.hasExtra(PICK_PLACE_EXTRA)) {
                pickAPlace();
            }

	        // Did we get an entry text for this compose message
            if (intent.hasExtra(TEXT_EXTRA)) {
                // Prefilling the text fires the TextWatcher, which re-runs checkSendability.
                noteText.setText(intent.getStringExtra(TEXT_EXTRA));
            }

            if (intent.hasExtra(PHOTO_EXTRA)) {
            	// A photo passed in directly is always treated as an image (mediaType 0), and its
            	// thumbnail is loaded in the background.
            	mediaUri = (Uri) intent.getExtras().get(PHOTO_EXTRA);
            	mediaType = 0;
                setPhotoPreview(mediaUri);
            }

            if (intent.hasExtra(CONVERSATIONID_EXTRA)) {
                conversationId = intent.getExtras().getString(CONVERSATIONID_EXTRA);
            }
        }
    }

	@Override
	public void reload() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Everything registered here is undone in onPause, which checks the same authentication
		// state before unregistering conversationUpdateReceiver.
		if (isAuthenticated()) {
		    // Wait until the first location has been received, then look for a nearby place if we still have none.
	        receiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                // Only the first broadcast acts. The receiver then unregisters itself and
	                // clears the field, so onPause does not try to remove it again.
	                if (!hasReceivedLocation) {
	                    hasReceivedLocation = true;

	                    // The search runs only when no place has been set yet and the service
	                    // reports being online; the result arrives in onSearchPlacesComplete.
	                    if (place == null && app.getTalnoRioService().isOnline()) {
	                        findMeWithLocation(app.getBestLocation());
	                    }
	                    try {
	                        // unregisterReceiver throws IllegalArgumentException for a receiver
	                        // that is not registered; that exception is ignored here and in
	                        // onPause.
	                        unregisterReceiver(receiver);
	                    }
	                    catch(IllegalArgumentException e) {}
	                    receiver = null;
	                }
	            }
	        };
	        registerReceiver(receiver, new IntentFilter(
	                "com.brightkite.android.services.LocationAndPlaceLocalService.ACTION_LOCATION_CHANGE"));

	        registerReceiver(conversationUpdateReceiver, new IntentFilter(
	                "com.brightkite.android.services.RequestQueueService.EVENT_CONVERSATION_MODIFIED"));
	    	// Location requests are resumed here and suspended in onPause, so they only run while
	    	// the screen is in the foreground.
	    	app.getLocationService().resumeLocationRequests();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            }
            catch(IllegalArgumentException e) {}
            receiver = null;
        }
        if (isAuthenticated()) {
            unregisterReceiver(conversationUpdateReceiver);
            app.getLocationService().suspendLocationUpdates();
        }
	}

	private void findMeWithLocation(Location location) {
		// Five string arguments go to the task: a null first value, then latitude and longitude as
		// decimal strings, then the limit and offset. The task reports back through onSearchPlaces
		// and onSearchPlacesComplete.
		new SearchPlacesBackgroundTask(this).execute(new String[]{
			null,
			String.valueOf(location.getLatitude()),
			String.valueOf(location.getLongitude()),
			// limit 1 from offset 0: the nearest place
			"1", "0"
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// An open quick action popup is dismissed and dropped when the configuration changes.
		if (currentQuickAction != null) {
			currentQuickAction.dismiss();
			currentQuickAction = null;
		}
	}

	@Override
	public int getMenuResourceId() {
		return -1;
	}

	private void setUpViews() {
        placeDetailLocationText = (TextView) findViewById(R.id.place_detail_location_text);
        noteText = (EditText)findViewById(R.id.post_message);
 		noteText.setBackgroundDrawable(null);
        // The keyboard's send action sends only when checkSendability passes. It returns true for
        // that action so the event is consumed whether or not a send happened.
        noteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    boolean canSend = checkSendability();
                    if (canSend) {
                        sendMessage();

                        // Hide the keyboard
                        hideKeyboard(noteText);
                    }
                    return true;
                }
                return false;
            }
        });

        // Every text edit re-evaluates whether the send button may be enabled.
        noteText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkSendability();
            }

        });

    	sendButton = (Button) findViewById(R.id.composeview_send_button);
    	sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
    	});

    	Button back = (Button) findViewById(R.id.composeview_back_button);
    	back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
    	});

    	final View location = findViewById(R.id.place_bezel);
    	// Tapping the place area opens the place picker; its result is handled under
    	// REQUEST_PICK_PLACE.
    	location.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
        	    pickAPlace();
    	    }
        });

    	photoPreview = (ImageView) findViewById(R.id.photo_preview_image_view);
    	photoPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CHOOSE_ATTACHMENT_TYPE);

			}
    	});

        locationCheckBox = (CheckBox) findViewById(R.id.add_location_checkbox);
        // The place area turns green while checked and white otherwise. Checking or unchecking
        // also changes sendability, because a checked place alone makes a message sendable.
        locationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                location.setBackgroundResource(isChecked ? R.drawable.gradiated_green_background_focusable
                                : R.drawable.round_white_box_focusable);
                checkSendability();
            }
        });

        ImageButton emoticon = (ImageButton) findViewById(R.id.composemessage_attach_emoticon);
        emoticon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_PICK_EMOTICON);
            }
        });

        // At this point place and mediaUri are still null, so the button is enabled only if there
        // is already text.
        checkSendability();

        // When attachments are disabled, the attachment preview and both location views are
        // hidden.
        boolean attachmentsDisabled = getIntent().getBooleanExtra(ATTACHMENTS_DISABLED, false);
        if (attachmentsDisabled) {
            photoPreview.setVisibility(View.GONE);
            findViewById(R.id.place_bezel).setVisibility(View.GONE);
            findViewById(R.id.include_your_location).setVisibility(View.GONE);
        }
	}

    /**
     * Enables the send button when there is text, a checked place or an attachment.
     */
    private boolean checkSendability() {
        // Example: text "   " trims to empty; with no place and no attachment the button is
        // disabled. Choosing a photo sets mediaUri and enables it, even with no text.
        boolean okToSend = noteText.getText().toString().trim().length() > 0
                || ((place != null) && locationCheckBox.isChecked())
                || (mediaUri != null);
        sendButton.setEnabled(okToSend);
        return okToSend;
    }

    public void pickAPlace() {
        // The "return_place" extra asks the picker to return a place; it comes back under
        // "place_result".
        Intent intent = new Intent(this, PickAPlaceListActivity.class);
        intent.putExtra("return_place", true);
        startActivityForResult(intent, REQUEST_PICK_PLACE);
    }

	/** Called when text to send is posted */
    private void sendMessage() {
        // If I started the compose with some user IDs, then I need to start a new private conversation with these
    	// users.
    	if (getIntent().hasExtra("user_ids") || getIntent().hasExtra("phones")) {
        	// With "user_ids" or "phones" present, a new conversation is created through the request queue and
        	// the outcome arrives later through conversationUpdateReceiver. Otherwise the composed
        	// content is returned to the caller.
        	CharSequence message = noteText.getText();
        	ArrayList<String> ids = getIntent().getStringArrayListExtra("user_ids");
        	ArrayList<String> phones = getIntent().getStringArrayListExtra("phones");

    		// Orientation is read only for photos (mediaType 0), from the last path segment of the
    		// URI.
    		if (mediaUri != null) {
    			if (mediaType == 0) {
        			String selectedImagePath = mediaUri.getLastPathSegment();
	                if (selectedImagePath != null) {
	                	photoOrientation = TalnoRioUtils.getPhotoOrientation(this, selectedImagePath);
	                }
    			}
    		}

        	// placeId stays null unless a place is shown and the box is checked; it is used here
        	// only for the emptiness test.
        	String placeId = null;
            if ((place != null) && locationCheckBox.isChecked()) {
            	placeId = place.getId();
            }

    		if ((noteText.getText().length() <= 0)
    				&& (placeId == null)
    				&& (mediaUri == null)
    			) {
    			// Nothing to send
    			getTalnoRioApplication().growl(this, R.string.message_is_empty);
    		}
    		else {
    			// The send button is disabled so a second send cannot start while the request is
    			// pending.
    			sendButton.setEnabled(false);
    			showProgress();

    	        // When there is no signed-in user, no request is made and pendingTxid keeps its
    	        // earlier value.
    	        Person me = app.getSignedInUser();
    	        if (me != null) {
    	            // The transaction id returned by the request queue is kept so that
    	            // conversationUpdateReceiver can pick out the broadcast for this request.
    	            pendingTxid = app.getRequestQueueService().createConversation(me, ids, phones, null, message.toString(),
    	                  locationCheckBox.isChecked() ? place : null, mediaUri, takenFromCamera, photoOrientation);
    	        }
    		}
    	} else {
            if (mediaUri != null){
                String mediaPath = "";
                // Chooses the media store data column that matches mediaType; any other value
                // leaves an empty column name.
                switch (mediaType) {
                    case 0:
                        mediaPath = MediaStore.Images.Media.DATA;
                        break;
                    case 1:
                        mediaPath = MediaStore.Audio.Media.DATA;
                        break;
                    case 2:
                        mediaPath = MediaStore.Video.Media.DATA;
                        break;
                    default:
                        break;
                }

                String[] proj = {mediaPath};
                // The cursor is read inside try. A null cursor leads to a NullPointerException,
                // which shows the error toast, and finally closes only a cursor that is not null.
                Cursor cursor = getContentResolver().query(mediaUri, proj, null, null, null);
                try {
                    int column_index = cursor.getColumnIndexOrThrow(mediaPath);
                    if (cursor.moveToFirst()) {
                        mediaPath = cursor.getString(column_index);
                    }
                }
                catch (NullPointerException e){
                    Toast.makeText(this, getString(R.string.error_attachment), 1000).show();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
    	    // The result carries the text, the media URI (which may be null) and its type. The
    	    // caller gets the place only when it is shown and checked.
    	    Intent intent = new Intent();
    	    intent.putExtra(TEXT_EXTRA, noteText.getText().toString());
    	    intent.putExtra("media_uri", mediaUri);
    	    intent.putExtra("media_type", mediaType);

    	    // If you started with a place and check this box, include the place. Otherwise, don't
            if ((place != null) && locationCheckBox.isChecked()) {
        	    intent.putExtra(PLACE_EXTRA, place);
            }

    	    setResult(RESULT_OK, intent);
    	    finish();
    	}
    }

    /**
     * -999 is the value before any request is queued. The receiver reads the broadcast txid with a
     * default of -1, so a broadcast without one never matches.
     */
    private long pendingTxid = -999;
    private BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long txid = intent.getLongExtra(NotifyObject.NOTIFICATION_EXTRA_TXID, -1);
            if (txid == pendingTxid){
                final String conversationId = intent.getStringExtra(
                        "com.brightkite.android.api.resources.GroupTextMessage.conversationid");
                final String msg = intent.getStringExtra(
                        NotifyObject.NOTIFICATION_EXTRA_STRING);
                int result = intent.getIntExtra(
                        NotifyObject.NOTIFICATION_EXTRA_ACTION_CODE, -1);
                // Both a created conversation and a queued request end the screen with success. A
                // failure shows the message and also finishes. Any other action code is ignored.
                switch(result){
                case NotifyObject.ACTION_CONVERSATION_CREATED:
                    createConversationCallReturned(conversationId);
                    break;
                case NotifyObject.ACTION_REQUEST_QUEUED:
                    createConversationCallReturned(conversationId);
                    break;
                case NotifyObject.ACTION_REQUEST_FAILED:
                    createConversationCallFailed(msg);
                    break;
                }
            }
        }
    };

    public void createConversationCallFailed(final String errmsg) {
        dismissProgress();
        final String msg = errmsg;
        // The message is posted to the main thread and shown with the application as context, so
        // it does not depend on this activity, which finishes right after.
        handler.post(new Runnable() {
            public void run() {
                app.longGrowl(app, msg);
            }
        });
	    finish();
    }

    public void createConversationCallReturned(String conversationid) {
        // The conversation id is returned under the same extra key that the conversation broadcast
        // uses.
        Intent intent = new Intent();
        intent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
        dismissProgress();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The checkbox stays disabled until setPlace runs again, normally from onSearchPlacesComplete.
     */
    private void showPlaceLoading() {
    	placeDetailLocationText.setText(R.string.loading);
    	locationCheckBox.setEnabled(false);
    }

    private void stopPlaceLoading() {
    	locationCheckBox.setEnabled(true);
    }

    /**
     * Updates the UI with details about Place
     * @param place
     */
    private void setPlace(Place place) {
		// The checkbox is re-enabled first. With a null place the branch below disables it again.
		stopPlaceLoading();
        this.place = place;

        StringBuffer locationText = new StringBuffer();

		if (place != null) {
			findViewById(R.id.add_location_checkbox).setEnabled(true);

			// With a known best location the text reads "name, display location (distance in
			// words)"; without one, the distance is left off.
			locationText.append(place.getName());
		    locationText.append(", ");

		    float[] distance = new float[1];
		    if (app.getBestLocation() != null) {
		        // distanceBetween writes the distance in metres into distance[0], which is then
		        // turned into words.
		        Location.distanceBetween(
                    app.getBestLocation().getLatitude(),
                    app.getBestLocation().getLongitude(),
                    place.getLatitude(),
                    place.getLongitude(),
                    distance);
		        locationText.append(place.getDisplayLocation());
	            locationText.append(" (");
	            locationText.append(Place.distanceAsWords(distance[0]));
	            locationText.append(")");
		    } else {
	            locationText.append(place.getDisplayLocation());
		    }
		} else {
			findViewById(R.id.add_location_checkbox).setEnabled(false);
			// With no place, the text shows the no-location message and the checkbox cannot be
			// checked.
			locationText.append(getString(R.string.posting_with_no_location));
		}

		placeDetailLocationText.setText(locationText.toString());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag is cleared on every result, so a later picker that the user opens and cancels
		// leaves the screen open.
		boolean fromInitialPicker = initialPickerPending;
		initialPickerPending = false;

		// They selected the cancel action, go back to previous screen
		if (resultCode == RESULT_CANCELED) {
	        Intent intent = getIntent();

	        // If you were trying to pick a photo, but this the photo dialog, then close
        	if (fromInitialPicker && (intent.hasExtra(PICK_PHOTO_EXTRA) ||
        		intent.hasExtra(TAKE_PHOTO_EXTRA) ||
        		intent.hasExtra(PICK_PLACE_EXTRA) ||
        		intent.hasExtra(PICK_AUDIO_EXTRA) ||
        		intent.hasExtra(PICK_VIDEO_EXTRA)
        		)) {
	        	finish();
	        }
		} else {
			switch (requestCode) {
				case REQUEST_PICK_PLACE:
					// A picked place is shown and also checked, so it will be sent.
					if (resultCode == RESULT_OK) {
			           	Place pickedPlace = (Place) data.getSerializableExtra("place_result");
						setPlace(pickedPlace);
				        locationCheckBox.setChecked(true);
					}
					break;

				case REQUEST_CHOOSE_PHOTO_FROM_LIBRARY:
					// Library results need a data URI; a result without one leaves the current
					// attachment as it is.
					if ((data != null) && (data.getData() != null)) {
						photoToPostChosenFromLibrary(data.getData());
					}
					break;

				case REQUEST_TAKE_PHOTO:
					// They selected the OK action
					if (resultCode == RESULT_OK) {
						// The current mediaUri is passed, but the camera image was written to the
						// content provider URI. The stored photo is then reported through
						// photoInsertCreated.
						photoToPostTakenFromCamera(mediaUri);
					}
					break;
					
				case REQUEST_CHOOSE_AUDIO:
					if ((data != null) && (data.getData() != null)) {
						audioChosenFromLibrary(data.getData());
					}
					break;
				case REQUEST_CHOOSE_VIDEO:
					if ((data != null) && (data.getData() != null)) {
						videoChosenFromLibrary(data.getData());
					}
					break;
				default:
					// Not something we know how to handle yet
					super.onActivityResult(requestCode, resultCode, data);
			}
		}
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_CHOOSE_PHOTO_METHOD:
            dialog = new AlertDialog.Builder(ComposeMessageActivity.this)
            .setTitle(R.string.photo_choice_title)
            .setPositiveButton(R.string.choose_photo_title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    choosePhotoFromLibrary();
                }
            }).setNeutralButton(R.string.take_photo_title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    takePhotoFromCamera();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(DIALOG_CHOOSE_PHOTO_METHOD);
                }
            }).create();
            break;
        case DIALOG_CHOOSE_ATTACHMENT_TYPE:
            // The list order sets the index passed to onClick: 0 camera, 1 photo library, 2 video,
            // 3 audio.
            final CharSequence[] items = { getString(R.string.take_a_photo), getString(R.string.image_from_library), getString(R.string.video), getString(R.string.audio) };
            dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.choose_attachment_type))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0: {
                                takePhotoFromCamera();
                                break;
                            }

                            case 1: {
                                choosePhotoFromLibrary();
                                break;
                            }

                            case 2: {
                            	chooseVideoFromLibrary();
                                break;
                            }

                            case 3: {                                
                            	chooseAudioFromLibrary();
                                break;
                            }
                        }
                    }
                }).create();
            break;
        case DIALOG_PICK_EMOTICON:
            // The emoticon dialog is given noteText as its target field.
            dialog = DialogHelper.createChooseEmoticonDialog(this, noteText);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fires an intent to spin up the "file  chooser" UI and select a video.
     */
    protected void chooseVideoFromLibrary() {

        // GET_CONTENT with CATEGORY_OPENABLE restricts choices to content that can be opened as a
        // stream; the URI returns in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CHOOSE_VIDEO);
    }

    /**
     * Fires an intent to spin up the "file  chooser" UI and select an audio clip.
     */
    protected void chooseAudioFromLibrary() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CHOOSE_AUDIO);
    }

    /**
     * Fires an intent to spin up the "file  chooser" UI and select a photo.
     */
    protected void choosePhotoFromLibrary() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, REQUEST_CHOOSE_PHOTO_FROM_LIBRARY);
    }

    /**
     * Fires the camera intent, storing the picture in the photo content provider.
     */
    protected void takePhotoFromCamera() {
        // Determine Uri of camera image to  save.
        final Uri uri = PhotoContentProvider.CONTENT_URI;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is asked to write the full image to the photo content provider rather than to
        // return a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        
        // 2Mb photo limit
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 2000000);
        
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     *
     * @param uri
     */
    protected void photoToPostChosenFromLibrary(Uri uri) {
    	// The attachment is stored even when the URI has no last path segment; in that case only
    	// the preview is skipped.
    	takenFromCamera = false;
    	mediaUri = uri;
    	mediaType = 0;
        String selectedImagePath = mediaUri.getLastPathSegment();
        if (selectedImagePath != null) {
        	setPhotoPreview(uri);
        }
		checkSendability();
    }
    
    private void audioChosenFromLibrary(Uri uri) {
    	mediaUri = uri;
    	mediaType = 1;
        // The URI is kept even when no preview is set, so checkSendability still sees an
        // attachment.
        String selectedAudioPath = mediaUri.getLastPathSegment();
    	if (selectedAudioPath != null) {
    		setAudioPreview(uri);
    	}
    	checkSendability();
    }
    
    private void videoChosenFromLibrary(Uri uri) {
        mediaUri = uri;
        mediaType = 2;
        String selectedVideoPath = mediaUri.getLastPathSegment();
        if (selectedVideoPath != null) {
            setVideoPreview(uri);
        }
        checkSendability();
    }
    
    /**
     *
     * @param uri
     */
    private void photoToPostTakenFromCamera(Uri uri) {
    	takenFromCamera = true;
        // This activity is passed to the insert task, and it implements photoInsertCreated and
        // photoInsertFailed below.
        new PhotoContentProvider.InsertPhotoTask(this, this).execute();
    }

    @Override
    public void photoInsertCreated(Uri uri) {
    	// The inserted photo replaces any earlier attachment as an image.
    	this.mediaUri = uri;
    	this.mediaType = 0;
    	setPhotoPreview(uri);
		checkSendability();
    }

    @Override
    public void photoInsertFailed() {
        // A failed insert leaves mediaUri and the preview as they were.
        app.growl(this, R.string.unable_to_store_photo);
    }

    /**
     * Updates the UI based on this photo
     *
     * @param uri
     */
    private void setPhotoPreview(final Uri uri) {
    	if (uri != null) {
    		// The thumbnail is decoded off the main thread and the view is updated on the UI
    		// thread. An IOException or a null bitmap leaves the preview unchanged.
    		new Thread() {
    			public void run() {
    				try {
    					// The thumbnail is requested at 100 by 100.
    					final Bitmap thumb = TalnoRioUtils.getPhotoThumbnail(ComposeMessageActivity.this, uri, 100, 100);
    					if (thumb != null) {
    						runOnUiThread(new Runnable() {
    							public void run() {
    								photoPreview.setImageBitmap(thumb);
									photoPreview.setBackgroundDrawable(null);
    							}
    						});
    					}
    				} catch (IOException ex) {
    				}
    			}
    		}.start();
    	}
    }
    
    private void setVideoPreview(Uri uri) {
        // At this point, it no longer matters what we picked. If we're uploading a video, we'll display
        // a video icon to indicate that.
        if (uri != null) {
            // The preview shows a fixed video icon instead of a frame.
            photoPreview.setImageResource(R.drawable.video_icon);
            photoPreview.setBackgroundDrawable(null);
        }
    }

    private void setAudioPreview(Uri uri) {
        // At this point, it no longer matters what we picked. If we're uploading an audio clip, we'll display
        // an audio icon to indicate that.
        if (uri != null) {
            photoPreview.setImageResource(R.drawable.audioclip_icon);
            photoPreview.setBackgroundDrawable(null);
        }
    }

    // User has done a "find me" search for photo location
    @Override
	public void onSearchPlaces() {
        // Shows the loading text and locks the checkbox until the search completes.
        showPlaceLoading();
	}

    @Override
	public void onSearchPlacesComplete(
	    List<IPlace> places
	) {
		// Only the first place returned is used, cast to Place; a null or empty list shows no
		// place.
		if ((places == null) || (places.isEmpty())) {
            setPlace(null);
		} else {
			Place place = (Place) places.get(0);
            setPlace(place);
		}
	}
}
