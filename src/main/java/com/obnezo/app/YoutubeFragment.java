/*
 * Lists YouTube videos that can be sent as attachments. An empty search field fetches the most
 * popular videos for the SIM's country; otherwise the field's text is searched. refreshEntries
 * starts an InitTask that fetches off the UI thread, and its onPostExecute hands the list to
 * handleInitTaskResult, which fills the adapter or shows the empty view. initTask doubles as a
 * guard so only one fetch runs at a time. onPause cancels the fetch and sets paused, so results
 * that arrive late are not shown. A preview opens the video externally, and a share passes the
 * entry to the host activity.
 */
package com.obnezo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnezo.app.youtube.YoutubeConnection;
import com.obnezo.app.youtube.YoutubeEntry;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.server.ResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing most popular or searched YouTube videos to send as attachment.
 */
public class YoutubeFragment extends ListFragment {

    /**
     * The host activity, cast in onAttach, which receives entries chosen for sending.
     */
    private SendAttachmentFragmentParent fragmentParent;
    private EditText searchEditText;
    private ProgressBar progressBar;
    private View emptyView;
    private YoutubeAdapter adapter;
    /**
     * Non-null while a fetch is in flight. refreshEntries does nothing while it is set.
     */
    private InitTask initTask;
    private VideoType videoType;
    /**
     * True between onPause and onResume. Results that arrive in that window are dropped.
     */
    private boolean paused;

    /**
     * Bundle key for the search text, so a recreated fragment repeats the same query.
     */
    private static final String STATE_SEARCH_TEXT = "q";
    private static final String YOUTUBE_API_KEY = "youtube_api_key";

    enum VideoType {
        VIDEO,
        MUSIC
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // SendAttachmentFragmentParent.
        fragmentParent = (SendAttachmentFragmentParent)activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView();
        // The adapter starts empty and is filled only by handleInitTaskResult.
        adapter = new YoutubeAdapter(getActivity(), this, new ArrayList<YoutubeEntry>());
        setListAdapter(adapter);
    }

    /* **************************************************************
	 *					Override methods
	 ***************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.youtube_fragment, container, false);
        Bundle b = getArguments();
        if (b != null) {
            // If arguments exist but hold no "video_type" entry, getSerializable returns null and
            // videoType is null.
            videoType = (VideoType)(b.getSerializable("video_type"));
        } else {
            videoType = VideoType.VIDEO;
        }
        searchEditText = (EditText)v.findViewById(R.id.filter_youtube);
        emptyView = v.findViewById(R.id.empty);
        progressBar = (ProgressBar)v.findViewById(R.id.progressbar);
        // Restoring the text before onResume means the refresh there runs the saved search rather
        // than the most-popular list.
        if (savedInstanceState != null) {
            searchEditText.setText(savedInstanceState.getString(STATE_SEARCH_TEXT));
        }
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed. Returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    refreshEntries(videoType);
                    handled = true;
                }
                return handled;
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        searchEditText.getText().toString();
        // onPause cleared initTask, so this always starts a fresh fetch.
        refreshEntries(videoType);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (initTask != null) {
            // A cancelled task runs onCancelled instead of onPostExecute. initTask is cleared here
            // so the next refresh can start a new task.
            initTask.cancel(true);
            initTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SEARCH_TEXT, searchEditText.getText().toString());
    }

    /* **************************************************************
	 *					 Protected methods
	 ***************************************************************/
    void handlePreviewEntry(YoutubeEntry entry) {
        // Builds the watch URL from videoId. startActivity throws ActivityNotFoundException if no
        // app handles the view intent.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + entry.videoId));
        startActivity(intent);
    }

    void handleSendEntry(YoutubeEntry entry) {
        fragmentParent.sendYoutubeAttachment(entry);
    }

    /* **************************************************************
	 *					 Private methods
	 ***************************************************************/
    private void refreshEntries(VideoType videoType) {
        // While a fetch runs, this call is ignored, so a search submitted during a fetch starts
        // nothing new.
        if (initTask == null) {
            adapter.clear();
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            String q = searchEditText.getText().toString();
            List<Object> param = new ArrayList<Object>();
            // The parameter list is index 0 = Boolean isMostPopular, plus index 1 = the query only
            // when index 0 is false. For example, "cats" gives [false, "cats"] and an empty field
            // gives [true]. doInBackground reads this same layout.
            if (TextUtils.isEmpty(q)) {
                param.add(true); //isMostPopular
            } else {
                param.add(false); //isMostPopular
                param.add(q); //search query
            }
            initTask = new InitTask();
            // On Honeycomb and later, execute() runs tasks one after another on a single shared
            // background thread; the thread pool lets this fetch run without waiting behind other
            // tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            } else {
                initTask.execute(param);
            }
        }
    }

    private void handleInitTaskResult(List<YoutubeEntry> entries) {
        // Skips all view updates once the fragment has paused.
        if (!paused) {
            progressBar.setVisibility(View.GONE);
            adapter.clear();
            // A null list (no response or a non-200 status) and an empty list both show the empty
            // view.
            if (entries != null && entries.size() > 0) {
                emptyView.setVisibility(View.GONE);
                for (YoutubeEntry entry : entries) {
                    adapter.add(entry);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard only when a text field is currently taking input and a focused
            // view supplies the window token.
            if (imm.isAcceptingText()) {
                //A text field has focus
                View view = activity.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    private String getCountryISO() {
        TelephonyManager tm = (TelephonyManager)AppManager.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The ISO code comes from the SIM and is upper-cased, so "us" becomes "US". The value is
        // passed to both fetch calls.
        String countryCode = tm.getSimCountryIso();
        if (countryCode != null) {
            countryCode = countryCode.toUpperCase();
        }
        return countryCode;
    }

    /**
     * Takes the parameter list built in refreshEntries and returns entries, or null when nothing
     * usable came back.
     */
    private class InitTask extends AsyncTask<List<Object>, Void, List<YoutubeEntry>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<YoutubeEntry> doInBackground(List<Object>... params) {
            String apiKey = AppManager.getApplicationMetaData(getActivity(), YOUTUBE_API_KEY);
            YoutubeConnection conn = new YoutubeConnection();

            List<YoutubeEntry> result = null;
            ResponseData resp = null;
            // Index 0 selects most-popular versus search; index 1 exists only in the search case.
            if ((Boolean)params[0].get(0)) {
                //isMostPopular
                resp = conn.mostPopularVideos(getCountryISO(), apiKey);
            } else {
                String q = (String)(params[0].get(1));
                resp = conn.searchVideos(q, getCountryISO(), apiKey);
            }
            if (resp != null) {
                // Only response type 200 yields entries. Any other type leaves result null.
                switch (resp.type) {
                    case 200:
                        result = (List<YoutubeEntry>) resp.getObject("youtube_entries");
                        break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<YoutubeEntry> result) {
            // initTask is cleared after the result is handled, so the next refresh can start a new
            // task.
            handleInitTaskResult(result);
            initTask = null;
        }

        @Override
        protected void onCancelled() {
            // Occurs when a call to cancel() has been made and doInBackground value has
            // finished. The UI thread is notified of the task being cancelled and
            // this is called on the UI thread

            // The task was cancelled and the result will be ignored
            if (initTask == this) {
                // Clears the field only if it still points to this task, so a cancelled older task
                // cannot clear the reference to a newer one.
                initTask = null;
            }
        }
    }
}
