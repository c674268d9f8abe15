/*
 * Builds and holds the cache layer: one Database opened from the context is shared by the four
 * table helpers, and each helper also receives this Model. The member cache manager is built next,
 * and the conversation cache manager gets the context, the API service and that member manager.
 * The getters hand out these single instances, and the Model also keeps the latest best location
 * that callers set.
 */
package com.talnorio.cache;

import android.content.Context;
import android.location.Location;

import com.talnorio.api.IHDMessagingService;
import com.talnorio.cache.db.Contacts;
import com.talnorio.cache.db.Conversations;
import com.talnorio.cache.db.Messages;
import com.talnorio.cache.db.RequestQueue;
import com.talnorio.cache.manager.ConversationCacheManager;
import com.talnorio.cache.manager.Database;
import com.talnorio.cache.manager.MemberCacheManager;

public class Model {

    private Context mContext;
    
    /**
     * Null until setBestLocation is called; the Model only stores this value and never computes
     * it.
     */
    private Location mBestLocation;

    private MemberCacheManager mMemberCacheManager;

    private ConversationCacheManager mConversationCacheManager;

    private Contacts mContacts;
    private Conversations mConversations;
    private Messages mMessages;
    private RequestQueue mRequestQueue;
    private Database mDb;

    public Model(Context context, IHDMessagingService apiService) {
        this.mContext = context;
        mDb = new Database(this.mContext);
        mContacts = new Contacts(this, mDb);
        mConversations = new Conversations(this, mDb);
        mMessages = new Messages(this, mDb);
        mRequestQueue = new RequestQueue(this, mDb);
        // Created before the conversation manager because that constructor receives this instance
        // as an argument.
        mMemberCacheManager = new MemberCacheManager(this);
        mConversationCacheManager = new ConversationCacheManager(context, this, apiService,
                mMemberCacheManager);
    }

    public Contacts getContacts() {
        return this.mContacts;
    }

    public Conversations getConversations() {
        return this.mConversations;
    }

    public Messages getMessages() {
        return this.mMessages;
    }

    public RequestQueue getRequestQueue() {
        return this.mRequestQueue;
    }

    public MemberCacheManager getMemberCacheManager() {
        return this.mMemberCacheManager;
    }

    public ConversationCacheManager getConversationCacheManager() {
        return this.mConversationCacheManager;
    }

    public void setBestLocation(Location location) {
        this.mBestLocation = location;
    }

    public Location getBestLocation() {
        return this.mBestLocation;
    }
}
