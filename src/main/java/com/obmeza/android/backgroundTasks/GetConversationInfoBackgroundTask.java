/*
 * Loads a conversation, preferring the local conversation cache unless the payload asks to break
 * it. Otherwise it asks the service and adds a non-null answer to the cache. On either path,
 * members whose stored contact has no phone, email or external ids are fetched in full and
 * inserted into contacts. onSuccess passes the conversation with a flag saying whether it came
 * from the cache, or calls conversationExpired when the result is null, as it is when the service
 * returns nothing.
 */
package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.db.Contacts;

import java.util.ArrayList;
import java.util.List;

public class GetConversationInfoBackgroundTask extends
		TalnoRioBackgroundTask<GetConversationInfoBackgroundTask.GetConversationInfoPayload, Void, IConversation> {

	private static final String LOG_TAG = "TalnoRio.GetConversationInfoBackgroundTask";

	public interface GetConversationInfoResponder extends ServiceCaller {

		public void getConversationInfoCallBegan();

		public void getConversationInfoCallReturned(
				IConversation conversation, boolean isFromCache);

		public void conversationExpired();
	}

	/**
	 * Set in doInBackground and read in onSuccess, which AsyncTask runs afterwards. It stays false
	 * whenever the service supplied the conversation.
	 */
	boolean isFromCache = false;

	private GetConversationInfoResponder caller;

	public GetConversationInfoBackgroundTask(
			GetConversationInfoResponder serviceCaller) {
		super(serviceCaller);
		this.caller = serviceCaller;
	}

	@Override
	public IConversation doInBackground(GetConversationInfoPayload... inputs) {
		String conversationid = inputs[0].conversationId;
		boolean breakCache = inputs[0].breakCache;
		IHDMessagingService service = this.caller.getTalnoRioApplication()
				.getTalnoRioService();

		try {
			IConversation iConversation = null;

			if(!breakCache){
				iConversation = this.caller.getTalnoRioApplication()
						.getConversationCacheManager()
						.getConversationInfo(conversationid);

				// A cached conversation whose member list is null or empty counts as a miss, and
				// the service is asked instead.
				if (iConversation != null && 
						iConversation.getMembers() != null && 
						!iConversation.getMembers().isEmpty()) {
					isFromCache = true;
					// Even on a cache hit this can make network calls: one getPerson for each
					// member whose contact data is missing.
					fetchParticipantProfilesIfNeeded(iConversation, service);
					return iConversation;
				}
			}

			iConversation = service.getConversationInfo(conversationid);
			if (iConversation != null) {
				// Only a non-null answer is cached. A null answer falls through to return null,
				// which onSuccess reports as conversationExpired.
				this.caller.getTalnoRioApplication()
						.getConversationCacheManager()
						.addConversation(iConversation);
				fetchParticipantProfilesIfNeeded(iConversation, service);
			}
			return iConversation;
		} catch (ServiceTimeoutException ste) {
			this.setTimedOut(ste);
		} catch (ServiceException e) {
			this.setInError(e);
		}
		// Reached only after a timeout or service error. onPostExecute then calls the failure
		// hooks rather than onSuccess.
		return null;
	}

	/**
	 * Each member is handled in one of three ways. A member with no stored contact is skipped, and
	 * one whose contact has a phone, email or external ids is kept as is. Otherwise its full
	 * profile is fetched and its free-messaging flag is copied onto the brief member. For example,
	 * three members where only one stored contact has all three fields null lead to one getPerson
	 * call and one inserted profile.
	 */
	private void fetchParticipantProfilesIfNeeded(IConversation conversation,
			IHDMessagingService service) {
		if (conversation == null || service == null) {
			return;
		}
		List<IBriefPerson> persons = conversation.getMembers();
		Contacts contacts = this.caller.getTalnoRioApplication()
				.getModel().getContacts();
		if (persons == null || contacts == null) {
			return;
		}
		// Fetched profiles are gathered here and inserted with one contacts.insert call after the
		// loop. That call is skipped when the list is empty.
		List<IPerson> fetchedPersonals = new ArrayList<IPerson>(1);
		for (IBriefPerson iBriefPerson : persons) {
			if (iBriefPerson == null) {
				continue;
			}
			/*
			 * Fetched profiles are collected separately and inserted into
			 * the contacts together after the loop.
			 */
			IPerson cachedPerson = contacts.getById(iBriefPerson.getId());
			if (cachedPerson == null) {
				// Nothing we can do, ignore
			} else if (cachedPerson.getPhone() != null
					|| cachedPerson.getEmail() != null
					|| cachedPerson.getExternalIds()!= null) {
				// There is data in the cache, so it's OK
			} else {
				IPerson fetchedData = null;
				fetchedData = service.getPerson(cachedPerson.getId(),
						"all,profile,addressbook,external_ids,online_presence,relationship");
				if (fetchedData != null) {
					fetchedPersonals.add(fetchedData);
					iBriefPerson.setFreeMessaging(fetchedData.isFreeMessaging());
				}
			}
		}
		// The same list object is set back, now carrying the free-messaging flags updated in the
		// loop.
		conversation.setMembers(persons);
		if(!fetchedPersonals.isEmpty()){
			contacts.insert(fetchedPersonals, false);
		}
	}

	@Override
	public void onPreExecute() {
		this.caller.getConversationInfoCallBegan();
	}

	@Override
	public void onSuccess(IConversation result) {
		if (result == null) {
			this.caller.conversationExpired();
		} else {
			this.caller.getConversationInfoCallReturned(result, isFromCache);
		}
	}

	/**
	 * This is a non-static inner class, so it is created through a task instance, e.g. task.new
	 * GetConversationInfoPayload(id, true) to skip the cache.
	 */
	public class GetConversationInfoPayload {
		String conversationId;

		boolean breakCache;

		public GetConversationInfoPayload(String conversationId,
				boolean breakCache) {
			this.conversationId = conversationId;
			this.breakCache = breakCache;
		}

	}
}
