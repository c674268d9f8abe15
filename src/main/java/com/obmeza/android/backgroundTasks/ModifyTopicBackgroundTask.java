package com.obmeza.android.backgroundTasks;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.cache.NotifyObject;

/**
 * Renames a conversation's topic on the server, then updates the cached conversation.
 */
public class ModifyTopicBackgroundTask extends TalnoRioBackgroundTask<String, Void, IConversation> {
	
	private ModifyTopicResponder caller;
	
	public ModifyTopicBackgroundTask(ModifyTopicResponder caller) {
		super(caller);
		this.caller = caller;
	}

	public static interface ModifyTopicResponder extends ServiceCaller {
		void modifyTopicComplete(IConversation convo);
	}

	@Override
	public void onSuccess(IConversation results) {
		
		if (results != null) caller.modifyTopicComplete(results);
		// Listeners are told after the responder has the updated conversation.
		NotifyObject note = new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, "0", null, null, null, -1L);
		note.notifyListeners(caller.getTalnoRioApplication());
	}

	@Override
	protected IConversation doInBackground(String... params) {
		// params must hold the conversation id and then the new topic.
		String conversationId = params[0];
		String topic = params[1];
		IConversation result = null;
		IHDMessagingService service = caller.getTalnoRioApplication().getTalnoRioService();

		try
		{
			// The server is changed first, so the cache is updated only when the call succeeds. On
			// a service error the result is null.
			service.modifyConversationTopic(conversationId, topic);
			result = caller.getTalnoRioApplication().getModel().getConversations().getConversation(conversationId);
			if (result != null) {
				result.setTopic(topic);
				caller.getTalnoRioApplication().getModel().getConversations().insert(result);
			}
		}
		catch(ServiceTimeoutException ste) {
			setTimedOut(ste);
		}
		catch(ServiceException e) {
			setInError(e);
		}
		return result;
	}

}
