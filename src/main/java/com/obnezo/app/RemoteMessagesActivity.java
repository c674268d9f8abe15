/*
 * Lists remote messages from the remote message manager and lets the user confirm or cancel
 * sending each one. Each resume registers the activity as a listener and, if no uncancelled load
 * exists, starts a background task whose result refills the adapter and sets initialized. The
 * state-change, store and delete callbacks edit the shared messages list only after that, so they
 * never touch a list that is about to be replaced. Pausing unregisters the listener, clears
 * initialized and cancels the load without interrupting its thread.
 */
package com.obnezo.app;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RemoteMessageListener;
import com.obnezo.sdk.app.RemoteMessageManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.data.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class RemoteMessagesActivity extends AppCompatActivity implements RemoteMessageListener {


    /**
     * Reads all remote messages on a worker thread; the list is applied on the main thread by
     * handleInitTaskResult.
     */
    class InitTask extends AsyncTask<Void, Void, List<RemoteMessage>> {
        @Override
        protected List<RemoteMessage> doInBackground(Void... params) {
            return AppManager.getRemoteMessageManager().getRemoteMessages();
        }

        @Override
        protected void onPostExecute(List<RemoteMessage> messages) {
            handleInitTaskResult(messages);
            task = null;
        }

        @Override
        protected void onCancelled() {
            // onResume may already have replaced this cancelled task with a new one, so only the
            // current task clears the field.
            if (task == this) {
                task = null;
            }
        }
    }

    /**
     * Backed by the activity's messages list itself, so direct edits to that list need
     * notifyDataSetChanged to show.
     */
    class RemoteMessagesAdapter extends ArrayAdapter<RemoteMessage> {

        private final Context context;

        public RemoteMessagesAdapter(Context context, List<RemoteMessage> list) {
            super(context, R.layout.remote_message_item, list);
            this.context = context;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row gets a ViewHolder stored as its tag; a recycled row returns its holder, so
            // each row's views are looked up only once.
            if (row == null) {
                // The cast requires an Activity as the context, which onCreate passes.
                LayoutInflater inflator = ((Activity) context).getLayoutInflater();
                row = inflator.inflate(R.layout.remote_message_item, parent, false);
                holder = new ViewHolder();
                initHolder(holder, row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            final RemoteMessage message = getItem(position);
            fillRemoteMessageView(holder, message);

            return row;
        }

        private void initHolder(ViewHolder holder, View row) {
            holder.recipientNameTextView = (TextView) row.findViewById(R.id.remote_message_item_recipient_name);
            holder.recipientNumberTextView = (TextView) row.findViewById(R.id.remote_message_item_recipient_number);
            holder.smsContentTextView = (TextView) row.findViewById(R.id.remote_message_item_content);
            holder.sendButton = (Button) row.findViewById(R.id.remote_message_item_send);
            holder.cancelButton = (Button) row.findViewById(R.id.remote_message_item_cancel);
            holder.statusView = (TextView) row.findViewById(R.id.remote_message_item_status);
        }

        /**
         * A message without a contact shows an empty name. Sending, sent and delivered messages
         * hide the send button and show their status text; any other status shows the send button
         * and hides the status.
         */
        private void fillRemoteMessageView(ViewHolder holder, final RemoteMessage message) {
            String displayName = "";
            if (message.contact != null) {
                displayName = message.contact.getDisplayName();
            }
            holder.recipientNameTextView.setText(displayName);
            holder.recipientNumberTextView.setText(message.recipientNumber);
            holder.smsContentTextView.setText(message.body);

            if (message.status == RemoteMessage.RemoteMessageStatus.SENDING ||
                message.status == RemoteMessage.RemoteMessageStatus.SENT ||
                message.status == RemoteMessage.RemoteMessageStatus.DELIVERED) {
                holder.sendButton.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setText(message.status.getValue());
            } else {
                holder.sendButton.setVisibility(View.VISIBLE);
                holder.statusView.setVisibility(View.GONE);
            }
            // Listeners are set on every bind because a recycled row may have shown another
            // message; each captures its own message id, with true confirming the send and false
            // cancelling it.
            holder.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppManager.getRemoteMessageManager().confirmRemoteMessage(message.id, true);
                }
            });
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppManager.getRemoteMessageManager().confirmRemoteMessage(message.id, false);
                }
            });
        }
    }

    /**
     * Caches one row's views between bindings.
     */
    class ViewHolder {
        TextView recipientNameTextView;
        TextView recipientNumberTextView;
        TextView smsContentTextView;
        Button sendButton;
        Button cancelButton;
        TextView statusView;
    }


    /**
     * The adapter's backing list; the listener callbacks change it in place.
     */
    private List<RemoteMessage> messages = new ArrayList<RemoteMessage>();
    private RemoteMessagesAdapter adapter;
    /**
     * Current load task, or null once it has finished or been cancelled and cleared.
     */
    private InitTask task;
    /** True while the activity is paused */
    private boolean paused;
    /** True when messages list has been initialised, else false */
    private boolean initialized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().init(getApplicationContext());
        setContentView(R.layout.remote_messages_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_remote_messages);
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        setSupportActionBar(toolbar);

        ListView listView = (ListView) findViewById(R.id.listview_remote_messages);
        // The empty view is shown while the adapter holds no messages.
        listView.setEmptyView(findViewById(R.id.listview_empty));
        adapter = new RemoteMessagesAdapter(this, messages);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Changes that arrive while paused are missed, so the list counts as stale until the next
        // load refills it.
        initialized = false;

        RemoteMessageManager remoteMessageManager = AppManager.getRemoteMessageManager();
        remoteMessageManager.removeListener(this);

        if (task != null) {
            // Passing false lets doInBackground run to its end; onCancelled then runs in place of
            // onPostExecute.
            task.cancel(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MainActivity.checkLoggedOut(getApplicationContext())) {
            // finish does not return, so the rest of this method still runs.
            finish();
        }
        paused = false;
        // Callbacks are ignored until the new load has refilled the list.
        initialized = false;

        RemoteMessageManager remoteMessageManager = AppManager.getRemoteMessageManager();
        remoteMessageManager.addListener(this);
        // At most one uncancelled load exists at a time; a task cancelled by the pause is
        // replaced.
        if (task == null || task.isCancelled()) {
            task = new InitTask();
            task.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRemoteMessageRequestFinished(AppRequest request, android.os.Bundle args) {
        // Do nothing
    }

    @Override
    public void onRemoteMessageRequestFailed(AppRequest request, RequestError error) {
        // Do nothing
    }

    @Override
    public void onRemoteMessageStateChanged(String remoteMessageId, RemoteMessage.RemoteMessageStatus state) {
        // Finds the message by id, updates its status in place and redraws; unknown ids are
        // ignored.
        if (initialized) {
            int index = indexOf(remoteMessageId);
            if (index != -1) {
                RemoteMessage rm = adapter.getItem(index);
                rm.status = state;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRemoteMessageStored(RemoteMessage remoteMessage) {
        if (initialized) {
            // getPosition finds the message by equals; a new message is added at the end, and a
            // known one is replaced in the list by the new object.
            int index = adapter.getPosition(remoteMessage);
            if (index == -1) {
                adapter.add(remoteMessage);
            } else {
                messages.set(index, remoteMessage);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRemoteMessageDeleted(String remoteMessageId) {
        if (initialized) {
            int index = indexOf(remoteMessageId);
            if (index != -1) {
               // Removing from messages also removes the row, since the adapter shares this list.
               messages.remove(index);
               adapter.notifyDataSetChanged();
            }
        }
    }

    /** Returns the position of the message with the given id, or -1 if not found */
    private int indexOf(String id) {
        // Scans in list order, so the first message with a matching id wins.
        int index = -1;
        for (RemoteMessage rm : messages) {
            index++;
            if (rm.id.equals(id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The parameter hides the field; the field list is refilled through the adapter. clear and add
     * each notify, and notifyDataSetInvalidated then makes the list rebuild. A result that arrives
     * while paused is dropped, and initialized stays false.
     */
    private void handleInitTaskResult(List<RemoteMessage> messages) {
        if (!paused) {
            adapter.clear();
            for (RemoteMessage message : messages) {
                adapter.add(message);
            }
            adapter.notifyDataSetInvalidated();
            initialized = true;
        }
    }
}
