/*
 * Forwards one message to the conversations chosen in a list, then closes the screen. The source
 * conversation and message ids come from intent extras. The forward button starts disabled and is
 * passed to the adapter. On click, a worker thread shares the message into each selected
 * conversation and records each result in the local model. Afterwards it switches back to the UI
 * thread to report the outcome and finish.
 */
package com.obmeza.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.adapters.ForwardMessageConversationsAdapter;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.resources.BriefConversation;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.cache.NotifyObject;

import java.util.List;

public class SelectConversationsActivity extends TalnoRioActivity {
	/**
	 * Extra put in the result intent; it is returned as RESULT_OK only when every share succeeded.
	 */
	public static String FINISH_EXTRA = "com.talnorio.selectconversation.finish";
	
	private ForwardMessageConversationsAdapter mAdapter;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set on the worker thread and read later on the UI thread, after the loop that writes it has
	 * finished.
	 */
	boolean mIsErrorOccur = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.select_conversations);
		
		// Both ids are required, and getExtras() is called with no null check, so the activity
		// must be started with these extras.
		final String convId = getIntent().getExtras().getString("com.talnorio.ForwardMessage.conversation");
		final String msgId = getIntent().getExtras().getString("com.talnorio.ForwardMessage.message");
		
		Button doForward = (Button)findViewById(R.id.add_selected);
		doForward.setEnabled(false);
		
		List<IConversation> convs = getTalnoRioApplication().getModel().getConversations().getConversations();
		mAdapter = new ForwardMessageConversationsAdapter(this, convs, null,getTalnoRioApplication().getSignedInUser(), doForward);
		ListView conversations = (ListView)findViewById(R.id.conversation_list);
		conversations.setAdapter(mAdapter);
		
		doForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog blocks more taps while the worker thread runs, and it is
				// dismissed just before finish.
				mProgressDialog = ProgressDialog.show(SelectConversationsActivity.this, null, getResources().getString(R.string.forward_message_progress_dialog));
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<IConversation> convs = mAdapter.getSelectedConversations();
						
						for(IConversation conv : convs) {
							if (conv != null) {
								IMessage msg = null;
								
								try {
									msg = getTalnoRioService().shareMessage(convId, msgId, conv.getId(), null, null);
								} catch (ServiceException e) {
									// The first service failure stops the loop, so conversations
									// after it are not shared, while earlier successes stay in the
									// model.
									mIsErrorOccur = true;
									break;
								}
								
								if(msg != null) {
									// The returned message is tied to the target conversation by
									// id alone, so the local store files it under that
									// conversation.
									BriefConversation co = new BriefConversation();
									co.setId(conv.getId());
									msg.setConversation(co);
									
                                    // insert into localdatastore
                                    getTalnoRioApplication().getModel().getMessages().insert(msg);
                                
                                	// update conversation
        							getTalnoRioApplication().getModel().getConversations().setLastMessage(conv.getId(), msg.getId(), msg.getCreatedAtTimestamp());
        							
        		                    // notify
        		                    NotifyObject obj = new NotifyObject(NotifyObject.ACTION_CONVERSATION_UPDATED, conv.getId(), msg.getId(), null, null, -1L);
        		                    // Listeners are told the conversation changed, so other
        		                    // screens can refresh its last message.
        		                    obj.notifyListeners(getTalnoRioApplication());
								}
							}
						}
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent();
								intent.putExtra(FINISH_EXTRA, true);
								// On error no result is set, so the caller gets Android's default
								// RESULT_CANCELED, and the intent with FINISH_EXTRA is not
								// returned.
								if(!mIsErrorOccur)
									setResult(RESULT_OK, intent);
								else
									Toast.makeText(getApplicationContext(), R.string.forward_message_error, Toast.LENGTH_LONG).show();
								
								if(mProgressDialog != null)
									mProgressDialog.dismiss();
								
								finish();
							}	
						});
					}
				}).start();
				
			}
		});
	}

	@Override
	public void reload() {
	}

	@Override
	public int getMenuResourceId() {
		return 0;
	}
	
}
