/*
 * Fetches the signed-in user's conversations, stores them in the conversation cache, and then
 * sends a conversation-updated notification with id "0" whether or not anything was fetched. If
 * magic words are enabled, a separate thread sends each conversation's newest unprocessed message
 * to the magic words service. It stores the result and sends a per-conversation notification when
 * a URL comes back. The caller is both the task's service caller and the receiver of onSuccess.
 */
package com.obmeza.android.backgroundTasks;

import android.location.Location;
import android.util.Log;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Magic;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.services.MagicWordsService;
import com.talnorio.cache.NotifyObject;
import com.talnorio.cache.db.Messages;

import java.util.List;

public class UpdateConversationListBackgroundTask extends TalnoRioBackgroundTask<Void, Void, Void> {

	private static final String LOG_TAG = "TalnoRio.UpdateConversationListBackgroundTask";
	private UpdateConversationsResponder caller;
	private TalnoRioApplication app;
	
	public UpdateConversationListBackgroundTask(UpdateConversationsResponder serviceCaller) {
		super(serviceCaller);
		
		caller = serviceCaller;
		app = caller.getTalnoRioApplication();
	}
	
	@Override
	public Void doInBackground(Void... params) {
	
		// The service is looked up once, so every retry below goes through the same instance.
		final IHDMessagingService service = app.getTalnoRioService();
		
		// Keeps retrying while a user is set. A thrown exception is logged and ends the
		// attempts.
		while (app.getSignedInUser() != null) {			
			List<IConversation> conversations = null;
			try {
				conversations = service.getConversations(true);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Fetching conversations failed", e);
				break;
			}
			// A null result with no exception leaves the loop running, so the fetch repeats for as
			// long as a user stays signed in. A non-null result is cached and ends the loop at the
			// break below.
			if (conversations != null) {

				app.getConversationCacheManager().addConversations(conversations);

				// Copied into a final local so the anonymous Runnable can capture it.
				final List<IConversation> convs2 = conversations;
				(new Thread(new Runnable() {

					@Override
					public void run() {
						
						if(convs2 != null)
						{
							if (Config.isMagicWordsEnabled()) {

								Messages messages = app.getModel().getMessages();

								MagicWordsService mws = app.getTalnoRioService().getMagicWordsService();
								for(IConversation conv : convs2)
								{
									IMessage msg = conv.getLastMessage();
									if (msg != null && !messages.isMessageProcessed(msg.getId()))
									{

										// The id is marked before the service call, so a later run
										// skips this message even if processMessage throws.
										messages.addProcessedMessage(msg.getId());

										// When no location is known, -1 is passed for both
										// coordinates.
										double latitude = -1;
										double longtitude = -1;

										Location location = app.getBestLocation();
										if (location != null) {
											latitude = location.getLatitude();
											longtitude = location.getLongitude();
										}

										Magic magic = mws.processMessage(msg, latitude, longtitude, msg.getConversation() != null ? msg.getConversation().getId() : null, msg.getId());
										// The result is stored even when it is null, but listeners
										// are told only when it carries a URL.
										messages.insertMagicUrl(msg.getId(), magic);

										if (magic != null && magic.mUrl != null) {
											// message updated
											new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED,
													conv.getId(),
													msg.getId(),
													null,
													null,
													-1L
											).notifyListeners(app);
										}

									}
								}
							
							}
						}
						
					}}
								
				)).start();
				
				
				
				// Control then reaches the "0" notification after the loop at once. The magic
				// words thread usually finishes later and sends its own per-conversation updates.
				break;
			}
		} 

		// people need to be notified even if there is no conversation
		new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED,
				"0",
				null, 
				null,
				null,
				-1L
		).notifyListeners(app);
		return null;
	}

	@Override
	public void onPreExecute() {
		
	}
	
	@Override
	public void onSuccess(Void result) {
		// Null-checked so a task built without a responder still completes.
		if (caller != null) {
			caller.onSuccess(result);
		}
	}

	public interface UpdateConversationsResponder extends ServiceCaller {
		public void onSuccess(Void result);
	}

}
