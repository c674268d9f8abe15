/*
 * Shows the signed-in user's conversations as a list, keeps that list current and offers actions
 * on each conversation. The list held in sConversations backs the inner ConversationAdapter.
 * onCreate fills it from the model's cache, and updateConversations refreshes it by reading the
 * model on a worker thread and replacing the list's contents on the UI thread. Broadcast receivers
 * registered in onResume and removed in onPause trigger those refreshes and toggle the offline
 * banner, while onPause saves the scroll position that onResume restores. Taps and the context
 * menu open, extend, leave or delete a conversation through other activities and the request
 * queue, and a dialog may ask the user to like the app on Facebook through FacebookManager
 * callbacks.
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
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioListActivity;
import com.obmeza.android.R;
import com.obmeza.android.activity.confirm.ConfirmPhoneNumber;
import com.obmeza.android.resources.helpers.ConversationHelper;
import com.obmeza.android.services.LocationAndPlaceLocalService;
import com.obmeza.android.sync.FacebookManager;
import com.obmeza.android.utils.UIUtils;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.Model;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.manager.ImageCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup in onCreate and onResume runs only when isAuthenticated() holds, so for an unauthenticated
 * user the receivers, header views and context menu stay unset.
 */
public class ConversationListActivity extends TalnoRioListActivity 
{
    public static final String LOG_TAG = "Bobsled.ConversationListActivity";

    protected static final int UPDATE_INTERVAL = 60*1000; // 1 minute
    
    /**
     * Request codes passed to startActivityForResult; each distinct value picks a branch in
     * onActivityResult, so a new code must not reuse one of these six values.
     */
    public static final int REQUEST_NEW_CONVERSATION = 1;
    public static final int REQUEST_ADD_PEOPLE_DIRECT = 2;
    public static final int REQUEST_VIEW_CONVERSATION = 3;
    private static final int REQUEST_EDIT_PROFILE = 4;
    private static final int REQUESTCODE_FACEBOOK = 5;
    private static final int REQUEST_CONFIRM_PHONE = 6; 

    public static final String CONVERSATION_EXTRA = "conversation_extra";
    /**
     * First visible list position, saved in onPause and handed to setSelection in onResume, so
     * returning to the screen keeps the user's place in the list.
     */
    private int scrollOffset = 0;
    
    private ConversationAdapter mAdapter = null;
    /**
     * Both are set in onCreateContextMenu and read in onContextItemSelected, so the chosen action
     * applies to the conversation the menu was built for rather than to a fresh lookup.
     */
    private AdapterView.AdapterContextMenuInfo contextMenuInfo = null;
    private IConversation contextMenuConversation = null;

    private Model mModel = null;

    /**
     * 0 until setBackgroundImage has run since the last pause, then 1; onCreate and onPause set it
     * to 0, so each resume applies the background once.
     */
    private int iState;
    private Dialog mLikeDialog;
    /**
     * True lets authorizationNeeded start one Facebook authorization; it is turned off right
     * after, and the Like button sets it back to true for each new attempt.
     */
    private boolean mIsAllowedToAuthOnFB = true;

    /**
     * Receives the outcome of the like flow. Success and failure post their dialog, progress and
     * toast work through runOnUiThread, so they may be called from any thread, and both close the
     * like dialog when one was built.
     */
    private FacebookManager.FacebookCallback mFacebookCallback = new FacebookManager.FacebookCallback()
    {

        public void appLikeFailed()
        {
            runOnUiThread(new Runnable()
            {

                public void run()
                {
                    if (mLikeDialog != null)
                    {
                        mLikeDialog.dismiss();
                    }
                    dismissProgress();
                    Toast.makeText(ConversationListActivity.this, R.string.like_fail, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Success also stores that the app must not ask again, so
        // TalnoRioUtils.displayLikeOnFacebook can skip the dialog on later launches.
        public void appLiked()
        {
            runOnUiThread(new Runnable()
            {

                public void run()
                {
                    /**
                     * Do not ask again the user to like the application
                     */
                    TalnoRioUtils.allowApplicationAskToLikeOnFacebook(ConversationListActivity.this, false);
                    if (mLikeDialog != null)
                    {
                        mLikeDialog.dismiss();
                    }
                    dismissProgress();
                    Toast.makeText(ConversationListActivity.this, R.string.like_successful, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Starts authorization at most once per like attempt: the flag is cleared even when no
        // authorization was started, so a repeat request in the same attempt does nothing until
        // the Like button is pressed again.
        public void authorizationNeeded()
        {
            if (mIsAllowedToAuthOnFB)
            {
                getTalnoRioApplication().getFacebookManager().authorizeFacebookIfNeeded(ConversationListActivity.this, REQUESTCODE_FACEBOOK,
                        this);

            }
            mIsAllowedToAuthOnFB = false;
        }

        // Once authorized, the like is retried with this same callback, so its outcome still lands
        // in appLiked or appLikeFailed.
        public void facebookAuthorized()
        {
            getTalnoRioApplication().getFacebookManager().doLike(ConversationListActivity.this, this);
        }

        // The logout, authorization cancel and failure, and sharing callbacks need no action on
        // this screen.
        public void logoutFailed()
        {

        }

        public void loggedOut()
        {

        }

        public void authorizationCancelled()
        {
        }

        public void authorizationFailed()
        {

        }

        public void messageShared()
        {
        }

        public void messageSharingCancelled()
        {
        }

        public void messageSharingFailed()
        {

        }
    };
    
    /**
     * Refreshes the list in two hops: the model is read on a new worker thread, then the UI thread
     * copies the result into sConversations and notifies the adapter. Each call starts its own
     * thread, so rapid calls may finish in any order, and whichever reaches the UI thread last
     * decides the shown list.
     */
    private void updateConversations()
    {
        final Thread t = new Thread()
        {
            @Override
            public void run()
            {
                final List<IConversation> conversations = mModel.getConversations().getConversations();

                runOnUiThread(new Runnable()
                {
                    public void run()
                    {                       
                        // onDestroy sets sConversations and mAdapter to null, so a fetch that
                        // finishes after the activity is destroyed must not touch them.
                        if (sConversations != null)
                        {
                            sConversations.clear();
                            sConversations.addAll(conversations);
                        }
                        if (mAdapter != null)
                        {
                            mAdapter.notifyDataSetChanged();
                        }
                        // The fetched list is cleared only after its entries were copied into
                        // sConversations, so the shown list keeps them.
                        conversations.clear();
                    }
                });
            }
        };
        t.start();
    }
    
    /**
     * Refreshes the list when a conversation or message event carries one of four action codes and
     * ignores every other code; a missing extra reads as 1 and is then handled like any other
     * code.
     */
    private BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int actionCode = intent.getIntExtra(NotifyObject.NOTIFICATION_EXTRA_ACTION_CODE, 1);
            switch (actionCode)
            {
                case NotifyObject.ACTION_CONVERSATION_CREATED:
                case NotifyObject.ACTION_CONVERSATION_UPDATED:
                case NotifyObject.ACTION_CONVERSATION_DELETED:
                case NotifyObject.ACTION_MESSAGES_UPDATED:
                    hideProgress();
                    updateConversations();
                    // The loading indicator that onResume shows during a sync is hidden by the
                    // first matching event that arrives after the conversation manager reports the
                    // sync has ended.
                    if (!getTalnoRioApplication().getConversationManager().isSyncOngoing())
                    {
                        findViewById(R.id.conversation_list_loading_indicator).setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };
    
    /**
     * Shows the offline banner whenever the messaging service reports it is not online; when the
     * view or the service is missing, the banner is left as it is.
     */
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            View offline = findViewById(R.id.offline);
            IHDMessagingService talnorioService = getTalnoRioService();
            if (offline != null && talnorioService != null)
            {
                offline.setVisibility(talnorioService.isOnline() ? View.GONE : View.VISIBLE);
            }
        }
            
    };
    
    /**
     * Registered and unregistered together with the other receivers, but takes no action when the
     * location changes.
     */
    private BroadcastReceiver mLocationChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    /**
     * Backs the adapter: getCount, getItem and getView all read it, so its contents are changed
     * only on the UI thread and each change is followed by notifyDataSetChanged.
     */
    private List<IConversation> sConversations = new ArrayList<IConversation>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class takes the layout id here; setUpViews in onResume sets the same layout
        // again.
        super.onCreate(savedInstanceState, R.layout.message_list);
     
        if (isAuthenticated())
        {
            needsLocationUpdate = false;
            setTitle(R.string.conversations);

            mModel = getTalnoRioApplication().getModel();

            mAdapter = new ConversationAdapter(this, getTalnoRioApplication().getSignedInUser());
            setListAdapter(mAdapter);

            /*
             * Retrieves out-of-date conversations
             */
            List<IConversation> conversations = getTalnoRioApplication().getModel().getConversations().getCachedConversations();
            // Cached conversations are shown at once and the cache is then cleared so they are not
            // added twice; updateConversations later replaces them with the model's current list.
            if (conversations != null)
            {
                sConversations.addAll(conversations);
                getTalnoRioApplication().getModel().getConversations().clearCache();
            }
           
            // Makes the first onResume apply the background image.
            iState = 0;
            
            // The like dialog uses a custom view with a Like button, a close button and a
            // do-not-show box; mLikeDialog is kept in a field so the Facebook callback can dismiss
            // it later.
            if (TalnoRioUtils.displayLikeOnFacebook(this))
            {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(ConversationListActivity.this);
                
                LayoutInflater layoutInflater = getLayoutInflater();
                View customView = layoutInflater.inflate(R.layout.dialog_ask_like_on_facebook, null);

                alertbox.setView(customView);
                mLikeDialog = alertbox.create();

                Button likeOnFb = (Button) customView.findViewById(R.id.like_on_fb);
                likeOnFb.setOnClickListener(new View.OnClickListener()
                {

                    public void onClick(View view)
                    {
                        // The progress indicator stays up until the callback reports success or
                        // failure; the flag lets this attempt start one Facebook authorization if
                        // one is needed.
                        showCancellableProgress();
                        mIsAllowedToAuthOnFB = true;
                        getTalnoRioApplication().getFacebookManager().doLike(ConversationListActivity.this, mFacebookCallback);
                        mLikeDialog.dismiss();
                    }
                });

                Button closeButton = (Button) customView.findViewById(R.id.cancel);
                closeButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        mLikeDialog.dismiss();
                    }
                });

                CheckBox doNotShowAgain = (CheckBox) customView.findViewById(R.id.do_not_show);
                doNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Checking the box stores that the app must no longer ask to be liked;
                        // unchecking it allows asking again.
                        TalnoRioUtils.allowApplicationAskToLikeOnFacebook(ConversationListActivity.this, !isChecked);
                    }
                });

                mLikeDialog.show();

            }

            // When TalnoRioUtils reports an updated app, the update is recorded through
            // setAppUpdated; nothing else on this screen reacts to it.
            if (TalnoRioUtils.isAppUpdated(this))
            {
                TalnoRioUtils.setAppUpdated(this);
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The root layout has separate portrait and landscape backgrounds, so the image is picked
        // again for the new orientation.
        setBackgroundImage();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // onCreate builds the adapter only for an authenticated user, so it is created here when
        // missing before the list is used.
        if (mAdapter == null)
        {
            mAdapter = new ConversationAdapter(this, getTalnoRioApplication().getSignedInUser());
            setListAdapter(mAdapter);
        }

        getTalnoRioApplication().updateNotification();
        
        if (isAuthenticated())
        {
            // setUpViews calls setContentView, which replaces every view, so all findViewById
            // calls below must come after it.
            setUpViews();
            showProvideMsisdnIfNeeded();
            
            // The same receiver is registered under two filters; the single unregisterReceiver
            // call in onPause removes both.
            registerReceiver(conversationUpdateReceiver,
                    new IntentFilter("com.brightkite.android.services.RequestQueueService.EVENT_CONVERSATION_MODIFIED"));
            
            registerReceiver(conversationUpdateReceiver,
                    new IntentFilter("com.brightkite.android.services.RequestQueueService.EVENT_MESSAGE_MODIFIED"));
                                      
            registerReceiver(mConnectivityChanged,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            
            registerReceiver(mLocationChanged,
                    new IntentFilter("com.brightkite.android.services.LocationAndPlaceLocalService.ACTION_LOCATION_CHANGE"));
            
            // Shown here while a sync runs and hidden by conversationUpdateReceiver once the sync
            // has ended.
            if (getTalnoRioApplication().getConversationManager().isSyncOngoing())
            {
                findViewById(R.id.conversation_list_loading_indicator).setVisibility(View.VISIBLE);
            }
            if (getTalnoRioApplication().hasUser())
            {
                // Set to 1 while this screen is in front and to 2 in onPause; the application
                // object interprets these values.
                getTalnoRioApplication().setNotificationLevel(1);
                if (mModel == null)
                {
                    mModel = getTalnoRioApplication().getModel();
                }
                if (mAdapter != null)
                {
                    // The signed-in user may have changed since the adapter was built; getView
                    // compares member ids with this user when picking an avatar and passes it when
                    // naming a conversation.
                    mAdapter.mUser = getTalnoRioApplication().getSignedInUser();
                    updateConversations();
                }
                IHDMessagingService talnorioService = getTalnoRioService();
                if (talnorioService != null)
                {
                    findViewById(R.id.offline).setVisibility(talnorioService.isOnline() ? View.GONE : View.VISIBLE);
                }
                // restore the previous scroll position in conversation list.
                getListView().setSelection(scrollOffset);
                if (iState == 0)
                {
                    setBackgroundImage();
                    iState = 1;
                }

                // Location requests resume only when magic words are enabled in Config and the
                // location service exists.
                if (Config.isMagicWordsEnabled())
                {
                    LocationAndPlaceLocalService locationService = getTalnoRioApplication().getLocationService();
                    if (locationService != null)
                    {
                        locationService.resumeLocationRequests();
                    }
                }
            }
        }
    }

    /**
     * Shows a tappable banner when a signed-in user has not confirmed a phone number, and hides it
     * when there is no user or the number is confirmed. A tap opens ConfirmPhoneNumber, and
     * onActivityResult calls this method again so the banner reflects the result.
     */
    private void showProvideMsisdnIfNeeded()
    {
        final TextView banner = (TextView)findViewById(R.id.account_no_msisdn);
        Person me = getTalnoRioApplication().getSignedInUser();
        if (me == null || me.isPhoneConfirmed())
        {
            banner.setVisibility(View.GONE);
        }
        else 
        {
            banner.setText(Html.fromHtml(getString(R.string.provide_msisdn_banner)));
            banner.setVisibility(View.VISIBLE);
            banner.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent i = new Intent(ConversationListActivity.this, ConfirmPhoneNumber.class);
                    startActivityForResult(i, REQUEST_CONFIRM_PHONE);
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Each unregister is guarded because onResume registers the receivers only for an
        // authenticated user, and unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        try
        {
            unregisterReceiver(conversationUpdateReceiver);
        }
        catch (IllegalArgumentException e)
        {
            // Thats ok
        }
                
        try
        {
            unregisterReceiver(mConnectivityChanged);
        }
        catch (IllegalArgumentException e)
        {
            // Thats ok
        }
        
        try
        {
            unregisterReceiver(mLocationChanged);
        }
        catch (IllegalArgumentException e)
        {
            // Thats ok
        }
        
        // Pairs with registerForContextMenu in setUpViews, which runs on every resume.
        unregisterForContextMenu(getListView());

        getTalnoRioApplication().setNotificationLevel(2);

        // Restored by onResume through setSelection; iState is reset so the next resume applies
        // the background again.
        scrollOffset = getListView().getFirstVisiblePosition();
        iState = 0;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Each visible period of the screen is one FlurryAgent session, opened here and closed in
        // onStop, and logs one view event.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
        FlurryAgent.onEvent("View Messages");
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // A tap on the load-more row is handled by the base class; any other row opens its
        // conversation.
        if (!loadMoreViewClicked(v))
        {
            viewConversation(v, position);
        }
    }

    /**
     * Opens the conversation at position in sConversations and skips rows with no conversation or
     * no id. Facebook-owned conversations go to FacebookChatActivity and all others to
     * GroupTextMessageListActivity, both given the id under the same extra key. The unread counter
     * drops by one only when the conversation had new messages, before it is marked read, so
     * reopening a read conversation leaves the count unchanged.
     */
    public void viewConversation(View v, int position)
    {
        IConversation conv = sConversations.get(position);
        
        if (conv != null && conv.getId() != null)
        {
            Intent i;
            if ("facebook".equals(conv.getOwenerId()))
            {
                i = new Intent(this, FacebookChatActivity.class);
           
            }
            else 
            {
                i = new Intent(this, GroupTextMessageListActivity.class); 
            }
            i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conv.getId());
            
            if (conv.getNewMessageCount() > 0)
            {
                getTalnoRioApplication().decrUnreadConversationsCount();
            }
            
            getTalnoRioApplication().getConversationCacheManager().markConversationRead(conv.getId());
            startActivityForResult(i, REQUEST_VIEW_CONVERSATION);
        }
    }

    /**
     * The list is filled by onCreate and updateConversations, not through these base-class hooks.
     */
    @Override
    public void loadList()
    {
    }
    
    @Override
    public void reloadList()
    {

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Routes results by request code; only codes not handled here reach the base class.
        switch(requestCode) 
        {
        case REQUEST_NEW_CONVERSATION:
            // A newly created conversation is opened directly, using the id the compose screen
            // returned in its result Intent.
            if (resultCode != RESULT_CANCELED &&
                data != null)
            {
                Intent i = new Intent(this, GroupTextMessageListActivity.class);
                i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", 
                           data.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid"));
                startActivity(i);
            }
            break;
        case REQUEST_ADD_PEOPLE_DIRECT:
            // After people are added, the conversation named in the result is opened.
            if (resultCode != RESULT_CANCELED)
            {
                Intent i = new Intent(this, GroupTextMessageListActivity.class);
                i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", 
                           data.getStringExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid"));
                startActivity(i);
            }   
            break;
        case REQUEST_VIEW_CONVERSATION:
            break;
        case REQUEST_EDIT_PROFILE:
            break;
        case REQUESTCODE_FACEBOOK:
            // The authorization result is handed to FacebookManager together with
            // mFacebookCallback, so the like flow continues through the same callback.
            getTalnoRioApplication().getFacebookManager().authorizeCallback(requestCode, resultCode, data, mFacebookCallback);
            break;
        case REQUEST_CONFIRM_PHONE:
        	// Rechecks the user after the confirmation screen so the banner matches the phone's
        	// new state.
        	showProvideMsisdnIfNeeded();
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Starts the new-conversation flow; its result comes back under REQUEST_NEW_CONVERSATION.
     */
    public void compose()
    {
        final Intent i = new Intent(this, NewConversationAddPeopleActivity.class);
        startActivityForResult(i, REQUEST_NEW_CONVERSATION);
    }
    
    private void editMyProfile()
    {
        final Intent i = new Intent(this, PrefsActivity.class);
        startActivityForResult(i, REQUEST_EDIT_PROFILE);
    }

    /**
     * Rebuilds the screen from the layout and, for a signed-in user, fills the header, wires the
     * new-conversation button and the avatar tap to preferences, and registers the list's context
     * menu. Without a user, none of these listeners and no context menu are set.
     */
    @Override
    protected void setUpViews()
    {
        super.setUpViews();
        setContentView(R.layout.message_list);

        Person me = getTalnoRioApplication().getSignedInUser();
        if (me != null)
        {
            TextView tv = (TextView) findViewById(R.id.conversationlist_user_name);
            tv.setText(me.getDisplayName());

            RelativeLayout btnNewConversation = (RelativeLayout) findViewById(R.id.btn_new_conversation);
            btnNewConversation.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    compose();
                }
            });

            ImageView ivUserAvatar = (ImageView) findViewById(R.id.conversationlist_user_avatar);
            // The avatar URL is stored as the view's tag and passed to ImageCache with a fallback
            // resource id, the same pattern getView uses for one-to-one rows.
            int avatarResourceId = UIUtils.getAvatarIconResource(me.getId(), true, true,
                    false);
            ivUserAvatar.setTag(me.getAvatarUrl());
            
            ImageCache.getInstance().fetchAndDisplayImage(me.getAvatarUrl(),ivUserAvatar,avatarResourceId);

            ivUserAvatar.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    editMyProfile();
                }
            });

            registerForContextMenu(getListView());
        }

    }
    
    public int getMenuResourceId()
    {
        return R.id.menu_item_group_text;
    }
    
    /**
     * Builds the menu for the long-pressed row and keeps its conversation for
     * onContextItemSelected. Every conversation gets view and delete, leave is offered only for
     * active conversations not owned by Facebook, and add people additionally needs the cache
     * manager to allow messaging it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (contextMenuInfo.position > -1)
        {
            contextMenuConversation = (IConversation) mAdapter.getItem(contextMenuInfo.position);
            if (contextMenuConversation != null)
            {
                menu.setHeaderTitle(R.string.conversation);
                menu.add(R.string.view_conversation);
                if (!contextMenuConversation.isInActive() && !"facebook".equals(contextMenuConversation.getOwenerId()))
                {
                    // Do not add people to a facebook conversation or in active conversations
                    if (getTalnoRioApplication().getConversationCacheManager().canMessage(contextMenuConversation.getId()))
                    {
                        menu.add(R.string.add_people);
                    }
                    menu.add(R.string.leave);
                }
                menu.add(R.string.delete_conversation);
            }
        }
    }
    
    /**
     * Items are told apart by comparing their titles with string resources, so the four titles
     * must stay distinct. The conversation id is captured before any dialog, so the confirm
     * handlers act on the conversation the menu was opened for.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final String conversationid = contextMenuConversation.getId();
        if (item.getTitle().equals(getString(R.string.view_conversation)))  // View conversation.
        {
            // Reuses the tap path, so the unread count and the read marker are updated just as for
            // a tap.
            viewConversation(contextMenuInfo.targetView,contextMenuInfo.position);
        }
        else if (item.getTitle().equals(getString(R.string.add_people)))
        {
            final Intent i = new Intent(this, NewConversationAddPeopleActivity.class);
            i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
            i.putExtra("ADD_TO_CONVERSATION", true);
            startActivityForResult(i, REQUEST_ADD_PEOPLE_DIRECT);
        }
        else if (item.getTitle().equals(getString(R.string.leave)))  // Leave conversation.
        {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(ConversationListActivity.this);

            // set the message to display
            alertbox.setTitle(R.string.leave_conversation_title);
            alertbox.setMessage(R.string.leave_conversation_body);

            DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // dismiss the dialog
                    dialog.dismiss();

                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // Passing false here and true for delete is the only difference between
                        // the two queue calls.
                        getTalnoRioApplication().getRequestQueueService().leaveConversation(conversationid, false);
                    }
                }
            };

            // add a button
            alertbox.setPositiveButton(R.string.leave_conversation_leave_button_text, handler);
            alertbox.setNegativeButton(R.string.cancel, handler);
            alertbox.show();
        }
        else if (item.getTitle().equals(getString(R.string.delete_conversation)))
        {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(ConversationListActivity.this);

            // set the message to display
            alertbox.setTitle(item.getTitle());
            alertbox.setMessage(R.string.conversation_delete_message);

            DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // dismiss the dialog
                    dialog.dismiss();

                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // Send a leave request to the server then delete the
                        // conversation from the local database cache
                        getTalnoRioApplication().getRequestQueueService().leaveConversation(conversationid, true);
                        // Delete also removes the conversation from the local cache at once, while
                        // leave only queues the server request.
                        getTalnoRioApplication().getConversationCacheManager().removeConversation(conversationid);
                    }
                }
            };

            // add a button
            alertbox.setPositiveButton(R.string.message_removing_confirm_btn, handler);
            alertbox.setNegativeButton(R.string.cancel, handler);
            alertbox.show();
        }
        return true;
    }

    /**
     * Errors and timeouts only hide the progress indicator; the list keeps what it already shows.
     */
    public void onServiceError(Class typeOfTask, Exception serviceException, String message)
    {
        hideProgress();
    }

    @SuppressWarnings("unchecked")
    public void onServiceTimeout(Class typeOfTask,String url)
    {
        hideProgress();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Build.VERSION.SDK is a string, hence parseInt. Before Eclair the framework does not call
        // onBackPressed for the back key, so the first press, with repeat count 0, is routed to it
        // here, and other keys and repeats fall through to the default handling.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) 
        {
            onBackPressed();            
            return true;
            
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Drops the references held by the activity and the adapter; the runnable posted by
     * updateConversations checks for the nulls set here.
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	conversationUpdateReceiver = null;
    	mConnectivityChanged = null;
    	mLocationChanged = null;
    	mModel = null;
    	
    	if (sConversations != null)
    	{
            sConversations.clear();
    	}
    	sConversations = null;
    	
    	setListAdapter(null);
        if (mAdapter != null)
        {
            mAdapter.release();
        }
        mAdapter = null;
    }
    
    @Override
    public void onBackPressed()
    {
     	// Empties the list and clears the root layout's background and child views before the
     	// default back handling runs.
     	if (mAdapter != null)
    	{
    	    sConversations.clear();
    	    mAdapter.notifyDataSetChanged();
    	}
    	
    	LinearLayout linearLayout = (LinearLayout) findViewById(R.id.conversation_list_root);
    	if (linearLayout != null)
    	{
            linearLayout.setBackgroundResource(0);
    	    linearLayout.removeAllViews();

    	}
    	
        super.onBackPressed();
    }
    
    /**
     * Picks bg_horizontal in landscape and bg_vertical for every other orientation, and does
     * nothing when the root layout is absent.
     */
    private void setBackgroundImage()
    {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.conversation_list_root);
        if (linearLayout != null)
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Horizontal
                linearLayout.setBackgroundResource(R.drawable.bg_horizontal);
            }
            else
            {
                linearLayout.setBackgroundResource(R.drawable.bg_vertical);
            }
        }
    }

    /**
     * Renders sConversations itself rather than a copy, so every change to that list must be
     * followed by notifyDataSetChanged. After release() drops the inflater, user and image getter,
     * getView must not run.
     */
    private class ConversationAdapter extends BaseAdapter
    {
        /**
         * Kept in each row's tag so that getView skips findViewById on recycled rows.
         */
        class ViewHolder
        {
            TextView dateTextView;
            TextView bodyTextView;
            TextView lastMessage;
            ImageView newMessages;
            ImageView avatarIcon;
            TextView conversationType;
        }

        private LayoutInflater mInflater = null;
        private Person mUser = null;
        private ImageGetter mImageGetter = null;
        
        /**
         * Resolves only the location icon used by getBodyWithLocation; any other source yields
         * null. Bounds are fixed at 30 by 30 pixels.
         */
        private Html.ImageGetter mLocationImageGetter = new Html.ImageGetter()
        {
            public Drawable getDrawable(String source)
            {
                Drawable drawable = null;
                if ("location_icon.png".equals(source))
                {
                    drawable = getResources().getDrawable(R.drawable.location_icon);
                    // do not modify this value
                    drawable.setBounds(0, 0, 30, 30);
                }
                return drawable;
            }
        };
        
        public ConversationAdapter(Context context, Person user)
        {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mUser = user;
            mImageGetter = new ImageGetter();
        }
        
        /**
         * Called from onDestroy after the adapter has been detached from the list.
         */
        public void release()
        {
            mInflater = null;
            mUser = null;
            mImageGetter = null;
        }
        
        public int getCount()
        {
            return sConversations.size();
        }

        public Object getItem(int position)
        {
            return sConversations.get(position);
        }

        public long getItemId(int position)
        {
            // The row position doubles as the id, so ids change whenever the list is reordered.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                // Create a new view into the list.
                convertView = mInflater.inflate(R.layout.conversation_list_item, null);

                holder = new ViewHolder();
                holder.dateTextView = (TextView) convertView.findViewById(R.id.lastMessageTimestamp);
                holder.bodyTextView = (TextView) convertView.findViewById(R.id.conversationlist_groupname);
                holder.lastMessage = (TextView) convertView.findViewById(R.id.lastMessageText);
                holder.avatarIcon = (ImageView) convertView.findViewById(R.id.conversationlist_conversation_icon);
                holder.newMessages = (ImageView) convertView.findViewById(R.id.conversationlist_new_messages);
                holder.conversationType = (TextView) convertView.findViewById(R.id.conversation_list_conversation_type);
                convertView.setTag(holder);
            }
            else
            {
                // Get holder back...much faster than inflate
                holder = (ViewHolder) convertView.getTag();
                // A recycled row without a ViewHolder tag is inflated afresh, exactly like a new
                // row.
                if (holder == null)
                {
                    convertView = mInflater.inflate(R.layout.conversation_list_item, null);

                    holder = new ViewHolder();
                    holder.dateTextView = (TextView) convertView.findViewById(R.id.lastMessageTimestamp);
                    holder.bodyTextView = (TextView) convertView.findViewById(R.id.conversationlist_groupname);
                    holder.lastMessage = (TextView) convertView.findViewById(R.id.lastMessageText);
                    holder.avatarIcon = (ImageView) convertView.findViewById(R.id.conversationlist_conversation_icon);
                    holder.newMessages = (ImageView) convertView.findViewById(R.id.conversationlist_new_messages);
                    holder.conversationType = (TextView) convertView.findViewById(R.id.conversation_list_conversation_type);
                    convertView.setTag(holder);
                }
            }

            // Find name of the group to be displayed
            IConversation conversation = sConversations.get(position);
            String strConversationName = conversation.getTopic();
            // A conversation with no topic is named from its members through ConversationHelper.
            if (strConversationName == null)
            {
                strConversationName = ConversationHelper.getMembersAsText(conversation, mUser);
            }
            
            boolean isInActive = conversation.isInActive();
            holder.bodyTextView.setText(strConversationName);
            // Inactive conversations get grey text and their own text appearance; both branches
            // set a value because rows are recycled.
            holder.bodyTextView.setTextColor(getResources().getColor(isInActive ? R.color.light_grey : R.color.primary_black));
            holder.bodyTextView.setTextAppearance(ConversationListActivity.this, isInActive
                    ? R.style.TextAppearance_InActiveConversation
                    : R.style.TextAppearance_ActiveConversation);

            // The new-message marker is set in both cases because a recycled row may still show
            // the previous conversation's marker.
            if (conversation.getNewMessageCount() > 0)
            {
                holder.newMessages.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.newMessages.setVisibility(View.GONE);
            }
            
            if ("facebook".equals(conversation.getOwenerId()))
            {
                holder.conversationType.setText(getString(R.string.message_delivery_facebook));
            }
            else
            {
                holder.conversationType.setText(R.string.message_delivery_bobsled);
            }

            // Show the last message text, or its place when it has no text.
            IMessage lastMessage = conversation.getLastMessage();
            Spanned body = null;
            // Cleared first so that a recycled row never keeps the previous time; body stays null
            // unless set below, so the text view is cleared too.
            holder.dateTextView.setText(null);
            if (lastMessage != null)
            {
                holder.dateTextView.setText(UIUtils.getTimeAgo(ConversationListActivity.this, lastMessage.getCreatedAtTimestamp()));
                String messageBody = lastMessage.getBody();
               
                // Text wins over place: a non-empty body is shown with emoticons, and only an
                // empty or missing body falls back to the place name with the location icon. With
                // neither, the row shows no message text.
                if (messageBody != null && messageBody.length() > 0)
                {
                    body = getBodyWithEmoticons(lastMessage.getBody());
                }
                else
                {
                    if (lastMessage.getPlace() != null)
                    {
                        body = getBodyWithLocation(lastMessage.getPlace().getName());
                    }
                }
            }

            holder.lastMessage.setText(body);
        
            String avatarUrl = null;
            // A group uses its conversation id to pick a default icon. A one-to-one chat uses the
            // first member whose id differs from the signed-in user, together with that member's
            // avatar URL; for example, members [me, Ann] pick Ann, and if every member is me,
            // userId stays null.
            boolean isGroupConversation = conversation.isGroupConversation();
            String userId = null;

            if (isGroupConversation)
            {
                userId = conversation.getId();
            }
            else 
            {
                List<IBriefPerson> contributors = conversation.getMembers();
                if (contributors != null)
                {
                    for (IBriefPerson p : contributors)
                    {
                        if (p != null && !p.getId().equals(mUser.getId()))
                        {
                            userId = p.getId();
                            avatarUrl = p.getAvatarUrl();
                            break;
                        }
                    }
                }
            }

            int avatarResourceId = UIUtils.getAvatarIconResource(userId, !isGroupConversation, true, conversation.isInActive());
            
            // Only one-to-one rows with a non-empty URL fetch a remote image, and the tag records
            // the URL fetched for this recycled view; every other row shows the fallback resource.
            if (avatarUrl != null && avatarUrl.length() > 0 && !conversation.isGroupConversation())
            {
                holder.avatarIcon.setTag(avatarUrl);
                ImageCache.getInstance().fetchAndDisplayImage(avatarUrl,holder.avatarIcon,avatarResourceId);
            }
            else
            {
                holder.avatarIcon.setImageResource(avatarResourceId);
            }
            
            return convertView;
        }
        
        /**
         * Builds the icon and name as HTML. The name is HTML-encoded so characters such as < or &
         * display literally instead of being parsed, and the img tag is resolved by
         * mLocationImageGetter. Returns null for a null name.
         */
        private Spanned getBodyWithLocation(String locationName)
        {
            Spanned result = null;
            if (locationName != null)
            {
                String locationBody = "<img src=\"location_icon.png\"/>" + TextUtils.htmlEncode(locationName);
                result = Html.fromHtml(locationBody,mLocationImageGetter, null);
            }
            return result;
        }
        
        /**
         * Turns raw message text into a Spanned with emoticon images by rewriting it into HTML in
         * ordered passes, then parsing that HTML with Html.fromHtml and ImageGetter. Returns null
         * for null input.
         */
        private Spanned getBodyWithEmoticons(String aRawBody)
        {
            
            Spanned result = null;
            if (aRawBody != null)
            {
                // some of the '<' symbols have to be escaped before
                // using the Html class to translate the raw message in a Spanned object
                aRawBody = aRawBody.replaceAll("<", "&lt;");     
                // same for link, else they are not clickable
                aRawBody = aRawBody.replaceAll("http://", "http&#58;&#47;&#47");
                aRawBody = aRawBody.replaceAll("https://", "https&#58;&#47;&#47");
                
                
                // Longer emoticons are replaced before the shorter ones they contain: ">:)" and
                // "O:)" both contain ":)", so the devil and angel passes must run before the smile
                // passes.
                aRawBody = aRawBody.replaceAll("(>:-\\))", "<img src=\"smiley_16.png\"/>");   //devil
                aRawBody = aRawBody.replaceAll("(>:\\))", "<img src=\"smiley_16.png\"/>");    //devil
                
                // This pattern matches "&lt;3" rather than "<3" because every "<" has already been
                // escaped above. A typed "<3" reaches this point as "&lt;3".
                aRawBody = aRawBody.replaceAll("(&lt;3)", "<img src=\"smiley_7.png\"/>");       //heart       
                
                aRawBody = aRawBody.replaceAll("(O:-\\))", "<img src=\"smiley_6.png\"/>");      //angel 
                aRawBody = aRawBody.replaceAll("(O:\\))", "<img src=\"smiley_6.png\"/>");       //angel  
                aRawBody = aRawBody.replaceAll("(o:\\))", "<img src=\"smiley_6.png\"/>");       //angel  
                aRawBody = aRawBody.replaceAll("(o:-\\))", "<img src=\"smiley_6.png\"/>");      //angel  
                
                // Example: "hi :)" becomes hi <img src="smiley_1.png"/>, which ImageGetter maps to
                // R.drawable.smiley_1.
                aRawBody = aRawBody.replaceAll("(:\\))", "<img src=\"smiley_1.png\"/>");        //smile
                aRawBody = aRawBody.replaceAll("(:-\\))", "<img src=\"smiley_1.png\"/>");       //smile
                // ":o)" is replaced here, before the ":o" pass below, so it becomes smiley_1
                // rather than smiley_13 followed by ")".
                aRawBody = aRawBody.replaceAll("(:o\\))", "<img src=\"smiley_1.png\"/>");       //smile
                aRawBody = aRawBody.replaceAll("(=\\))", "<img src=\"smiley_1.png\"/>");        //smile
                
                aRawBody = aRawBody.replaceAll("(:D)", "<img src=\"smiley_2.png\"/>");          //lough
                aRawBody = aRawBody.replaceAll("(:-D)", "<img src=\"smiley_2.png\"/>");         //lough
                
                aRawBody = aRawBody.replaceAll("(:\\()", "<img src=\"smiley_3.png\"/>");        //sad
                aRawBody = aRawBody.replaceAll("(:-\\()", "<img src=\"smiley_3.png\"/>");       //sad
                
                aRawBody = aRawBody.replaceAll("(:X)", "<img src=\"smiley_4.png\"/>");          //bite-tongue
                aRawBody = aRawBody.replaceAll("(:-X)", "<img src=\"smiley_4.png\"/>");         //bite-tongue
                aRawBody = aRawBody.replaceAll("(:x)", "<img src=\"smiley_4.png\"/>");          //bite-tongue
                aRawBody = aRawBody.replaceAll("(:-x)", "<img src=\"smiley_4.png\"/>");         //bite-tongue
                
                aRawBody = aRawBody.replaceAll("(:P)", "<img src=\"smiley_5.png\"/>");          //tongues
                aRawBody = aRawBody.replaceAll("(:-P)", "<img src=\"smiley_5.png\"/>");         //tongues
                aRawBody = aRawBody.replaceAll("(:p)", "<img src=\"smiley_5.png\"/>");          //tongues
                aRawBody = aRawBody.replaceAll("(:-p)", "<img src=\"smiley_5.png\"/>");         //tongues
                
                aRawBody = aRawBody.replaceAll("(<3)", "<img src=\"smiley_7.png\"/>");          //heart
                
                aRawBody = aRawBody.replaceAll("(:/)", "<img src=\"smiley_8.png\"/>");          //thinking
                aRawBody = aRawBody.replaceAll("(:-/)", "<img src=\"smiley_8.png\"/>");         //thinking
                // The doubled backslashes in the Java string match one literal backslash, as in
                // ":\".
                aRawBody = aRawBody.replaceAll("(:\\\\)", "<img src=\"smiley_8.png\"/>");       //thinking
                aRawBody = aRawBody.replaceAll("(:-\\\\)", "<img src=\"smiley_8.png\"/>");      //thinking
                
                aRawBody = aRawBody.replaceAll("(:'\\()", "<img src=\"smiley_9.png\"/>");       //cray
                aRawBody = aRawBody.replaceAll("(:'-\\()", "<img src=\"smiley_9.png\"/>");      //cray
                aRawBody = aRawBody.replaceAll("(;\\*\\()", "<img src=\"smiley_9.png\"/>");     //cray
                
                // ":-*" and ":*" are replaced after the ";*(" pass above, so that pattern is not
                // broken up first.
                aRawBody = aRawBody.replaceAll("(:-\\*)", "<img src=\"smiley_10.png\"/>");      //kiss
                aRawBody = aRawBody.replaceAll("(:\\*)", "<img src=\"smiley_10.png\"/>");       //kiss
                
                aRawBody = aRawBody.replaceAll("(B-\\))", "<img src=\"smiley_11.png\"/>");      //sunglass
                aRawBody = aRawBody.replaceAll("(B\\))", "<img src=\"smiley_11.png\"/>");       //sunglass
                aRawBody = aRawBody.replaceAll("(8-\\))", "<img src=\"smiley_11.png\"/>");      //sunglass
                aRawBody = aRawBody.replaceAll("(8\\))", "<img src=\"smiley_11.png\"/>");       //sunglass
                
                aRawBody = aRawBody.replaceAll("(;\\))", "<img src=\"smiley_12.png\"/>");       //wink
                aRawBody = aRawBody.replaceAll("(;-\\))", "<img src=\"smiley_12.png\"/>");      //wink
                aRawBody = aRawBody.replaceAll("(;D)", "<img src=\"smiley_12.png\"/>");         //wink
                aRawBody = aRawBody.replaceAll("(;-D)", "<img src=\"smiley_12.png\"/>");        //wink
                aRawBody = aRawBody.replaceAll("(\\*\\))", "<img src=\"smiley_12.png\"/>");     //wink
                aRawBody = aRawBody.replaceAll("(\\*-\\))", "<img src=\"smiley_12.png\"/>");    //wink
                
                aRawBody = aRawBody.replaceAll("(:-O)", "<img src=\"smiley_13.png\"/>");        //watered
                aRawBody = aRawBody.replaceAll("(:O)", "<img src=\"smiley_13.png\"/>");         //watered
                aRawBody = aRawBody.replaceAll("(:-o)", "<img src=\"smiley_13.png\"/>");        //watered
                aRawBody = aRawBody.replaceAll("(:o)", "<img src=\"smiley_13.png\"/>");         //watered
                aRawBody = aRawBody.replaceAll("(:-0)", "<img src=\"smiley_13.png\"/>");        //watered
                aRawBody = aRawBody.replaceAll("(:0)", "<img src=\"smiley_13.png\"/>");         //watered
                
                // Both "|-)" and "I-)" map to smiley_14; the pipe is escaped because it is a regex
                // alternation sign.
                aRawBody = aRawBody.replaceAll("(\\|-\\))", "<img src=\"smiley_14.png\"/>");    //sleepy
                aRawBody = aRawBody.replaceAll("(I-\\))", "<img src=\"smiley_14.png\"/>");      //sleepy
                
                aRawBody = aRawBody.replaceAll("(:S)", "<img src=\"smiley_15.png\"/>");         //confused
                aRawBody = aRawBody.replaceAll("(:-S)", "<img src=\"smiley_15.png\"/>");        //confused
                aRawBody = aRawBody.replaceAll("(:s)", "<img src=\"smiley_15.png\"/>");         //confused
                aRawBody = aRawBody.replaceAll("(:-s)", "<img src=\"smiley_15.png\"/>");        //confused
                
                aRawBody = aRawBody.replaceAll("(https?&#58;&#47;&#47)(?!;)", "$1;");
                // Each img source written above is resolved by ImageGetter, which returns null for
                // any other source.
                result = Html.fromHtml(aRawBody, mImageGetter, null);
            }
            return result;
        }
        
        /**
         * Maps each smiley_N.png source written by getBodyWithEmoticons to the drawable with the
         * same number, fixed at 30 by 30 pixels; any other source returns null. A new emoticon
         * needs both a replacement pass and a branch here.
         */
        private class ImageGetter implements Html.ImageGetter 
        {
            public Drawable getDrawable(String aSource)
            {
                int id;
                
                if (aSource.equals("smiley_1.png"))
                {
                    id = R.drawable.smiley_1;
                }
                else if (aSource.equals("smiley_2.png"))
                {
                    id = R.drawable.smiley_2;
                }
                else if (aSource.equals("smiley_3.png"))
                {
                    id = R.drawable.smiley_3;
                }
                else if (aSource.equals("smiley_4.png"))
                {
                    id = R.drawable.smiley_4;
                }
                else if (aSource.equals("smiley_5.png"))
                {
                    id = R.drawable.smiley_5;
                }
                else if (aSource.equals("smiley_6.png"))
                {
                    id = R.drawable.smiley_6;
                }
                else if (aSource.equals("smiley_7.png"))
                {
                    id = R.drawable.smiley_7;
                }
                else if (aSource.equals("smiley_8.png"))
                {
                    id = R.drawable.smiley_8;
                }
                else if (aSource.equals("smiley_9.png"))
                {
                    id = R.drawable.smiley_9;
                }
                else if (aSource.equals("smiley_10.png"))
                {
                    id = R.drawable.smiley_10;
                }
                else if (aSource.equals("smiley_11.png"))
                {
                    id = R.drawable.smiley_11;
                }
                else if (aSource.equals("smiley_12.png"))
                {
                    id = R.drawable.smiley_12;
                }
                else if (aSource.equals("smiley_13.png"))
                {
                    id = R.drawable.smiley_13;
                }
                else if (aSource.equals("smiley_14.png"))
                {
                    id = R.drawable.smiley_14;
                }
                else if (aSource.equals("smiley_15.png"))
                {
                    id = R.drawable.smiley_15;
                }
                else if (aSource.equals("smiley_16.png"))
                {
                    id = R.drawable.smiley_16;
                }
                else
                {
                    return null;
                }
                                
                Drawable d = getResources().getDrawable(id);
                d.setBounds(0, 0, 30, 30); // do not modify this value
                return d;
            }
        }
    }
    
}
