package com.talnorio.cache.manager;

import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.cache.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Bounded cache of people by id, backed by the model's conversation members.
 */
public class MemberCacheManager {
    private static final String LOG_TAG = "MemberCacheManager";
    private static final int MAX_MEMBERS_CACHED = 250;

    private HashMap<String,IBriefPerson> cache = new HashMap<String,IBriefPerson>();
    private LinkedList<String> cacheQueue = new LinkedList<String>();
    private Model mModel;

    public MemberCacheManager(Model model) {
        mModel = model;
        initData();
    }
    private void initData() {
        cache = new HashMap<String, IBriefPerson>();
        cacheQueue = new LinkedList<String>();
    }

    /**
     * Adds the user to the cache. If you call this with a <code>null</code> object,
     * it will only remove the LRU.
     * @param personid Cache key
     * @param p IBriefPerson object
     */
    public void put(String personid,IBriefPerson p){
        synchronized(MemberCacheManager.class) {
            if (p != null) {
                cache.put(personid, p);
                cacheQueue.remove(personid);
                cacheQueue.add(personid);
            }
            // Runs even when p is null. When the size reaches 250, the oldest queued id is dropped, so
            // the cache settles at 249. Re-putting an existing id moves it to the end of the queue.
            if (cache.size() >= MAX_MEMBERS_CACHED) {
                String name = cacheQueue.removeFirst();
                cache.remove(name);
            }
        }
    }

    /**
     * A hit refreshes recency. A miss reads from the model but does not cache the result, unlike
     * getBatch.
     */
    public IBriefPerson get(String personid) {
        IBriefPerson p = null;
        if(personid==null) {
            return p;
        }
        // Locks on the class, so all instances share one lock.
        synchronized(MemberCacheManager.class) {
            if(cache.containsKey(personid)){
                cacheQueue.remove(personid);
                cacheQueue.addLast(personid);
                p = cache.get(personid);
                return p;
            }
        }

        p = mModel.getConversations().getConversationMember(personid);

        return p;
    }

    /**
     * idlist must be non-null. Ids found neither in the cache nor in the model are absent from the
     * result.
     */
    public HashMap<String,IBriefPerson> getBatch(Set<String> idlist) {
        HashMap<String,IBriefPerson> retval = new HashMap<String,IBriefPerson>(idlist.size());
        List<String> qryset = new ArrayList<String>();

        synchronized(MemberCacheManager.class) {
            for (String personid : idlist) {
                if(cache.containsKey(personid)){
                    cacheQueue.remove(personid);
                    cacheQueue.addLast(personid);
                    retval.put(personid, cache.get(personid));
                } else {
                    qryset.add(personid);
                }
            }
        }

        if(qryset.size()>0) {
            // The model query runs outside the lock, so other lookups are not held up by it.
            List<IBriefPerson> dbset = mModel.getConversations().getConversationMembers(qryset);
            synchronized(MemberCacheManager.class) {
                for (IBriefPerson person : dbset) {
                    //Populate cache and return set
                    put(person.getId(),person); //Populates cache
                    retval.put(person.getId(), person);
                }
            }
        }

        return retval;
    }

    /**
     * Drops every entry; mModel is kept, so the manager stays usable.
     */
    public void shutdown() {
        initData();
    }

}
