package com.talnorio.cache.manager;

import android.content.Context;
import android.location.Location;

import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.BriefPerson;
import com.talnorio.api.resources.Conversation;
import com.talnorio.api.resources.Magic;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.Model;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.db.Messages;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Caches conversations and messages in the Model and polls the active conversation for new and
 * older messages, notifying listeners through NotifyObject.
 */
public class ConversationCacheManager {

    /** Conversation id which is currently active */
    private volatile String mActiveConversationId = null;

    /** Reference to model */
    private Model mModel = null;

    private Context iContext;

   private IHDMessagingService iService;
   private MemberCacheManager iMemberCacheManager;
    /** Used for synchronizing mActiveConversationId poll */
    private Object conversationPollMutex = new Object();

    /** The last conversations list update timestamp */
    private long lastConversationsListUpdate = 0;

    /** List of last full update timestamp for each conversation */
    private Map<String,Long> lastConversationFullUpdate = new HashMap<String,Long>();

    /** List of conversations,
     *  for which there were loaded some messages since application start */
    private Set<String> refreshedConversations;
    private static final String LOG_TAG = "TalnoRio.ConversationCacheManager";

    /** Initializes conversation cache manager with its dependencies */
    public ConversationCacheManager( Context aContext,Model model,IHDMessagingService aService,MemberCacheManager aMemberCacheManager ) {
        iContext = aContext;
        mModel = model;
        iService =aService;
        iMemberCacheManager = aMemberCacheManager;
        initData();
    }

    private void initData() {
        // TODO: clear all the structures, but be carefull: listeners might still be there
        mActiveConversationId = null;
        // A synchronized set, and the refresh-flag methods also lock on it, so the remove and
        // timestamp update in setConversationNeedsRefresh happen as one step.
        refreshedConversations = Collections.synchronizedSet(new HashSet<String>());
    }

    public void setActiveConversationId(String conversationid) {
        synchronized (conversationPollMutex) {
            this.mActiveConversationId = conversationid;
        }
    }

    public String getActiveConversationId() {
        return this.mActiveConversationId;
    }

    /**
     * Perform conversation background poll
     * queries for latest messages in conversation
     *
     * @return returns true if polling was completed or false if was
     *         cancelled because another conversation became active
     */
    public synchronized boolean conversationPoll() {

        // The method is synchronized on this instance, so only one poll runs at a time.
        boolean wasCompleted = true;
        boolean isSendNotification = false;   
        String activeConversationId;
        // The id is read once under the mutex, and the whole poll works on that conversation; a
        // later switch is caught by the check inside the paging loop.
        synchronized (conversationPollMutex) {
            activeConversationId = getActiveConversationId();
        }
        
        // No active conversation counts as a completed poll.
        if (activeConversationId == null) {
            return wasCompleted;
        }
        
        // Any failure marks the poll as not completed
        try {
            // Being offline counts as not completed, and no listeners are notified.
            if ( iService.isOnline() == false) {
                wasCompleted = false;                
            }
            else
            {
                // The bound is one minute ahead of now, so messages stamped up to a minute after
                // the local clock still come before it.
                DateTime before_ts = new DateTime();
                before_ts = before_ts.plusMinutes(1);

                if (before_ts != null) {                 
                    // gets latest messages of that conversation and saves to db
                    List<IMessage> msgs = iService.getConversationById( activeConversationId, before_ts );
                    if (Config.isMagicWordsEnabled() && msgs != null) {
                        final Messages cachedMessages = mModel.getMessages();
                        // The 180000 ms window is measured from the bound, not from now. With now
                        // at 12:00:00 and the bound at 12:01:00, a message from 11:58:30 (150000
                        // ms) is checked and one from 11:57:59 (181000 ms) is skipped.
                        for (final IMessage message : msgs) {
                            // only recent, unprocessed user messages are checked for magic words
                            if (!cachedMessages.isMessageProcessed(message.getId())
                                    && !message.isIsSystemMessage()
                                    && ((before_ts.getMillis() - message.getCreatedAtTimestamp()) < 180000L)) {
                                Location lastLocation = mModel.getBestLocation();
                                // -1 for both coordinates is passed when no location is known.
                                double latitude = -1;
                                double longitude = -1;
                                if (lastLocation != null) {
                                    latitude = lastLocation.getLatitude();
                                    longitude = lastLocation.getLongitude();
                                }
                                Magic magic = iService.getMagicWordsService()
                                        .processMessage(
                                                message, latitude, longitude,
                                                activeConversationId, message.getId());
                                cachedMessages.insertMagicUrl(message.getId(), magic);
                            }
                        }
                    }
                    // A null list is ignored, but listeners are still notified.
                    addMessageToConversation( msgs );
                    // inform listeners that messages are added
                    new NotifyObject(NotifyObject.ACTION_MESSAGES_UPDATED, activeConversationId, null, null, null, -1)
                        .notifyListeners(iContext);

                    // fetches older messages before the earliest cached message in conversation
                    boolean stopPolling = false;
                    // Stays 0 when the service reports no first message, so paging then stops only
                    // on an empty page, a conversation switch or an error.
                    long firstMessageTimeStamp = 0;
                    IMessage firstMessage = iService.getFirstMessage(activeConversationId);
                    if (firstMessage != null) {
                        firstMessageTimeStamp = firstMessage.getCreatedOn().getMillis();
                    }
                    // Each round takes the earliest cached timestamp again, so every inserted page
                    // moves the bound further back.
                    while (stopPolling == false)
                    {
                        // TODO: limit total number of messages?
                        before_ts = getEarliestMessageTimestamp(activeConversationId);
                        // if we've got to beginning of conversation - stop
                        if (before_ts.getMillis() <= firstMessageTimeStamp)
                        {
                            break;
                        }
                        // Compares with the current active id. If the user has switched
                        // conversations, paging stops and the poll reports not completed.
                        if (!activeConversationId.equals(getActiveConversationId())) {
                            wasCompleted = false;
                            break;
                        }
                        // gets latest messages of that conversation and saves to db, excluding exact "before" timestamp messages
                        List <IMessage> tmp = iService.getConversationById( activeConversationId, before_ts.minusMillis(1) );
                        // An empty page still goes through the insert below, and the loop ends
                        // after this round.
                        if ( tmp.size() == 0 )
                        {
                            stopPolling = true;
                        }
                        addMessageToConversation( tmp );
                        // Set after any fetched page, even an empty one, so listeners get one more
                        // notification after paging.
                        isSendNotification = true;
                        tmp.clear();
                    }
                }
            }
            
            if (isSendNotification){
                // inform listeners that messages are added
                new NotifyObject(NotifyObject.ACTION_MESSAGES_UPDATED, activeConversationId, null, null, null, -1)
                    .notifyListeners(iContext);
            }            
        }
        catch (Throwable error )
        {
            // Any Throwable, including runtime errors, reports not completed. Messages already
            // inserted stay in the cache.
            wasCompleted = false;
        }

        return wasCompleted;

    }

    /**
     * A null list is ignored.
     */
    public void addMessageToConversation( final List<IMessage> messages ) {
        if(messages != null) {
          mModel.getMessages().insert(messages);
       }
    }
    
    public void addMessageToConversation(final Message message) {
        if(message != null) {
          mModel.getMessages().insert(message);
       }
    }

    public int removeMessage(final String id) {
        return mModel.getMessages().delete( id );
    }

    public void changeMessageStatus( final String messageid,final int status ) {
        mModel.getMessages().updateStatus(messageid, status);
    }
    
    /* prepared sender for all messages, uses members */
    protected void resolveSenders( List<IMessage> messages ) {
        // prepares sender for each message, take from members cache by sender id
        if(messages != null) {
            for (IMessage msg : messages ) {
                IBriefPerson member = msg.getSender() != null ? iMemberCacheManager.get( msg.getSender().getId()) : null;
                if (member != null)
                {
                    msg.setSender( (BriefPerson)member);
                }
            }
        }
    }

    public List<IMessage> get( String conversationid, int offset, int limit ) {
        List<IMessage> retval = mModel.getMessages().getMessages( conversationid, offset, limit );
        // prepares sender for all messages
        resolveSenders( retval );
        return retval;
    }

    @SuppressWarnings("unused")
    public List<Message> getSince( String conversationid, DateTime since_ts ) {
        long since = 0;
        List<Message> retval = null;
        if ( since_ts != null )
        {
            since = since_ts.getMillis();
        }
        // TODO: implement this
        return retval;
    }

    public DateTime getLatestMessageTimestamp(String conversationid) {
        final long timestamp = mModel.getMessages().getLatestTimestamp(conversationid);
        return new DateTime(timestamp);
    }

    public DateTime getEarliestMessageTimestamp( String conversationid ) {
        final long timestamp = mModel.getMessages().
          getEarliestTimestamp(conversationid);
        return new DateTime(timestamp);
    }

    /*** returns time (in milliseconds) when the conversation list was updated last time */
    public long getLastConversationsListUpdate()
    {
        return lastConversationsListUpdate;
    }

    public void shutdown() {
    }

    @SuppressWarnings("unused")
    // TODO: implement
    @Deprecated
    public boolean canMessage(String conversationid) {
        // TODO: check the conversation type, ensure all members are active for group chat
        boolean retval = true;
        Conversation conv = null;
        if ( conv != null)
        {
            if ( conv.isGroup()) {
            }
        }
        return retval;
    }

    /* the other member of a two-person conversation, from the cache; null for any other conversation */
    @Deprecated
    public Person getPtoPConversationPartner( String conversationid ) {
        IConversation conv = mModel.getConversations().getConversation(conversationid);
        Person me = mModel.getContacts().getMe();
        if (conv != null && conv.getMembers() != null && conv.getMembers().size() == 2) {
            for (IBriefPerson member : conv.getMembers()) {
                if (me == null || !member.getId().equals(me.getId())) {
                    IPerson partner = mModel.getContacts().getById(member.getId());
                    if (partner instanceof Person) {
                        return (Person) partner;
                    }
                }
            }
        }
        return null;
    }

    public void addConversation(IConversation conv) {
      mModel.getConversations().insert(conv);
    }
    
    public void addConversations( List<IConversation> conversations ) {
      mModel.getConversations().insert(conversations); 
    }


    /**
     * The row is deleted first, then its messages, and only then are listeners notified with code
     * 2, so they see neither.
     */
    public void removeConversation(String conversationid) {
      mModel.getConversations().delete(conversationid);
      removeConversationMessages( conversationid);
      
      // send event
      new NotifyObject(NotifyObject.ACTION_CONVERSATION_DELETED, conversationid, null, null, null, -1)
      .notifyListeners(iContext);
    }

    public void removeConversationMessages( String conversationid ) {
      mModel.getMessages().
          deleteByConversation(conversationid);   
    }

    public IConversation getConversationInfo(String conversationid) {
        
        // A null id returns null without querying the database.
        if (conversationid == null)
        {
            return null;
        }
        else
        {
            return mModel.getConversations().getConversation(conversationid);
        }
    }

    @Deprecated
    public List<IConversation> getConversations(int offset, int limit) {
        return mModel.getConversations().getConversations();
    }

    public void markConversationRead(String conversationid) {
        // marks the conversation as read
        mModel.getConversations().markConversationRead(conversationid);
    }

    public long getLatestConversationTimestamp()
    {
        long retval = mModel.getConversations().
            getLatestTimestamp();
        return retval;
    }
   
    public void refreshLastConversationsListUpdate()
    {
        // Wall-clock milliseconds, returned by getLastConversationsListUpdate.
        lastConversationsListUpdate =  System.currentTimeMillis();
    }

//// Refresh flags management

    /** Marks a conversation as refreshed since application start
     *  should be called when messages are loaded to the conversation
     *  for the first time since application start */
    public void setConversationRefreshed(String conversationid)
    {
        synchronized( refreshedConversations )
        {
            refreshedConversations.add( conversationid );
        }
    }

    /** Unmarks a conversation as refreshed since application start
     *  should be called when we need to make sure get the latest messages
     *  from conversation and to store them in local cache for offline
     */
    public void setConversationNeedsRefresh(String conversationid)
    {
        synchronized( refreshedConversations )
        {
            refreshedConversations.remove( conversationid );
            // Records when the refresh was requested; this map is written only here.
            lastConversationFullUpdate.put(conversationid, System.currentTimeMillis());
        }
    }

    /** Returns "true" if a conversation needs full sync since application start
     *  should be called to determine if we will load messages for the conversation
     */
    public boolean doesConversationNeedsRefresh(String conversationid)
    {
        synchronized( refreshedConversations )
        {
            // Ids never marked refreshed report true. After clearCache, every id does.
            return !refreshedConversations.contains(conversationid);
        }
    }
    
   /** Removes all user information associated with the Conversation Manager */
    public void clearCache() {
        // Resets the active id and replaces the refreshed set with a new empty one.
        // lastConversationFullUpdate and lastConversationsListUpdate are kept.
        initData();
    }


}
