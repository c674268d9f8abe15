/*
 * Base activity for tab screens that show a WebView: setUpWebView configures the view, attaches
 * the page client and download handler, adds or removes the page script bridge depending on
 * whether the URL is under the magic-word base URL, and then loads the URL. Link clicks go through
 * the client's shouldOverrideUrlLoading. When magic words are enabled it opens non-web links in
 * other apps; otherwise it passes them to interpretWebViewLink, which maps app-scheme paths onto
 * native screens, block and friendship tasks, or external viewers. The block and friendship tasks
 * report back through the responder callbacks, which toggle a progress indicator and force a
 * reload. A returning post sets a reload flag that onResume consumes. The script bridge lets
 * magic-word pages search device audio and video, runs the query off the UI thread, and hands JSON
 * to a named script callback only if the same page is still showing.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.TalnoRioTabChildActivity;
import com.obmeza.android.R;
import com.obmeza.android.backgroundTasks.CreateFriendshipBackgroundTask;
import com.obmeza.android.backgroundTasks.ToggleUserBlockBackgroundTask;
import com.obmeza.android.backgroundTasks.UnfriendPersonBackgroundTask;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPlace;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractWebActivity
        extends TalnoRioTabChildActivity
        implements ToggleUserBlockBackgroundTask.ToggleUserBlockResponder,
        CreateFriendshipBackgroundTask.CreateFriendshipResponder,
        UnfriendPersonBackgroundTask.UnfriendPersonResponder
{
    private static final String LOG_TAG = "AbstractWebActivity";

    /**
     * Both maps are filled once in the static block below and wrapped as unmodifiable. Each maps a
     * JSON key a page may send ("artist", "title", "album", plus "description" for video) to the
     * MediaStore column used in the search's like-clause.
     */
    private static final Map<String, String> sAudioColumnMap;
    private static final Map<String, String> sVideoColumnMap;

    /**
     * Request codes for sub-activities started for a result. Only REQUEST_POST is acted on in
     * onActivityResult here.
     */
    protected static final int REQUEST_POST = 0;
    protected static final int REQUEST_EDIT_FRIENDSHIP = 1;

    protected TalnoRioApplication app;
    protected WebView webView;

    /**
     * Sample page of app-scheme and web links that openTestUrl loads straight into the WebView, so
     * each routing case in interpretWebViewLink can be tried by tapping a link.
     */
    protected String testHtml = "<html><head>"
            + "   <title>Test Links</title> "
            + "</head> <body> "
            + "  <a href=\"http://www.google.com\">web link</a><br/><br/><br/>"
            +"   <a href=\"bk:///discover_friends\">discover friends</a><br/><br/><br/>"
            +"   <a href=\"bk:///conversations\">The Group Text conversation's list</a><br/><br/><br/>"
            +"   <a href=\"bk:///objects\">The stream list (for the logged in user)</a><br/><br/><br/>"
            +"   <a href=\"bk:///objects/3190849163520646a3bb5d9ebcbc82c1\">An individual stream item and all it's related info</a><br/><br/><br/>"
            +"   <a href=\"bk:///place/5e55a3bdab719d665dad088a103a5692\">A place's info and status page.</a><br/><br/><br/>"
            +"   <a href=\"bk:///people/sampleuser\">A person's info and status page</a><br/><br/><br/>"
            +"   <a href=\"bk:///me/badges\">Badges for the current user</a><br/><br/><br/>"
            +"   <a href=\"bk:///badges/starbucks\">The description for a badge, explaining how to get it and other such non-person-specific info</a><br/><br/><br/>"
            +"   <a href=\"bk:///help/faq\">HTML faq page served up from the site.</a><br/><br/><br/>"
            +"   <a href=\"bk:///me/conversations/shout_6df828cc68ac8098cb08a163e0383ea1_e74ea61f3f213f505648d66343f63465\">An individual Group Text conversation.</a><br/><br/><br/>"
            +"   <a href=\"bk:///people/otheruser/badges\">Badges for another user.</a><br/><br/><br/>"
            +"   <a href=\"bk:///people/sampleuser/badges/7f78f6e3f1fc80aa4ceb8c083159f641\">A badge instance for either another user or current user.</a><br/><br/><br/>"
            +"   <a href=\"bk:///me/config\">Profile settings implied</a><br/><br/><br/>"
            +"   <a href=\"bk:///me/config?section=profile\">Profile settings explicit</a><br/><br/><br/>"
            +"   <a href=\"bk:///me/config?section=mobile\">Mobile settings explicit</a><br/><br/><br/>"
            +"   <a href=\"bk:///me/config?section=notifications\">Notifications settings explicit</a><br/><br/><br/>"
            +"   <a href=\"bk:///me/config?section=password\">Password settings explicit</a><br/><br/><br/>"
            +"   <a href=\"bk:///me/config?section=email\">Email settings explicit</a><br/><br/><br/>"
            +"   <a href=\"bk:///me/config?section=connections\">Unsupported settings explicit</a><br/><br/><br/>"
            +" </body></html>";
    /**
     * Created lazily by getJavaInterFace so that one bridge instance is reused every time the
     * interface is added.
     */
    protected HdmJavaInterfaceHandler mJavaInterface;
    protected AbstractWebViewClient mWebClient;
    /**
     * Set in setUpWebView for API levels 9 and 10; while it is true, setJavascriptInterface never
     * adds the bridge.
     */
    private boolean mIsGingerbread;
    /**
     * Tracks whether the bridge is currently registered, so it is added at most once per stay on
     * magic-word pages and removed only when it was added.
     */
    private boolean mJavaScriptInterfaceAdded;

    /**
     * Handles WebView downloads by handing the URL to another app instead of saving it in this
     * activity.
     */
    private DownloadListener mDownloadListener = new DownloadListener() {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                long contentLength)
        {
            // A null URL is ignored silently, with no intent and no toast.
            if (url != null) {
                Uri data = Uri.parse(url);
                String mime = mimetype;
                // When the server gave no MIME type, it is guessed from the URL's file extension.
                // For example, a URL ending in ".pdf" yields the extension "pdf", which
                // MimeTypeMap turns into a PDF type.
                if (mime == null || mime.length() == 0) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    if (extension != null) {
                        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                }
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // An empty or unknown type is left off, so the intent carries only the data
                    // URI.
                    if (mime != null && mime.length() > 0) {
                        i.setDataAndType(data, mime);
                    } else {
                        i.setData(data);
                    }
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // If no app accepts the typed intent, the view is retried with the bare URI,
                    // which more apps may match. A toast is shown only when that second attempt
                    // also fails.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(data);
                        startActivity(i);
                    } catch (ActivityNotFoundException e1) {
                        Toast.makeText(AbstractWebActivity.this,
                                getString(R.string.failed_to_open_link),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Expects webView to be assigned already, since it is used without a null check. The
     * JavaScript interface is set before loadUrl so that a magic-word page has the bridge from its
     * first load.
     */
    protected void setUpWebView(String url) {
        mWebClient = new AbstractWebViewClient();
        webView.setWebViewClient(mWebClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setDownloadListener(mDownloadListener);
        // The API-level flag must be computed before setJavascriptInterface, which reads it.
        mIsGingerbread = Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10;
        setJavascriptInterface(url);
        webView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every session opened here is closed by onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        final String url = getIntent().getDataString();
        // The timed "View MagicWord page" event is logged only for intents whose data URL starts
        // with the magic-word base URL. onStop repeats the same test, so it ends exactly the
        // events started here.
        if (url != null && url.startsWith(com.talnorio.api.config.Config.getMwBaseUrl())) {
            String template = getIntent().getStringExtra("extra_magicword_template");
            Map<String, String> flurryParameters = new HashMap<String, String>();
            flurryParameters.put("MagicWord template", template);
            FlurryAgent.logEvent("View MagicWord page", flurryParameters, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        final String url = getIntent().getDataString();
        if (url != null && url.startsWith(com.talnorio.api.config.Config.getMwBaseUrl()))
            FlurryAgent.endTimedEvent("View MagicWord page");
        FlurryAgent.onEndSession(this);
    }

    /**
     * Returns the same bridge instance on every call, creating it on first use.
     */
    protected HdmJavaInterfaceHandler getJavaInterFace() {
        if (mJavaInterface == null)
            mJavaInterface = new HdmJavaInterfaceHandler();
        return mJavaInterface;
    }

    static {
        // Video gets the extra "description" key; audio has no such column mapping.
        Map<String, String> map = new HashMap<String, String>();
        map.put("artist", MediaStore.Audio.Media.ARTIST);
        map.put("title", MediaStore.Audio.Media.TITLE);
        map.put("album", MediaStore.Audio.Media.ALBUM);
        sAudioColumnMap = Collections.unmodifiableMap(map);
        map = new HashMap<String, String>();
        map.put("artist", MediaStore.Video.Media.ARTIST);
        map.put("title", MediaStore.Video.Media.TITLE);
        map.put("album", MediaStore.Video.Media.ALBUM);
        map.put("description", MediaStore.Video.Media.DESCRIPTION);
        sVideoColumnMap = Collections.unmodifiableMap(map);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back first steps through the WebView's own history, and only leaves the screen, through
        // the parent handler, once there is no page to go back to.
        if (webView != null && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    protected boolean interpretWebViewLink(WebView view, String url) {

        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        final List<String> pathSegments = uri.getPathSegments();
        final int pathSegmentSize = pathSegments.size();
        final boolean handled;
        if (hasBrightkitePrefix(uri) && pathSegmentSize > 0) {
            final String firstPathElement = pathSegments.get(0);
            final String lastPathElement = sansSuffix(pathSegments.get(pathSegmentSize - 1));
            switch (pathSegmentSize) {
                case 1:
                    if ("discover_friends".equals(firstPathElement)) {
                        openDiscoverFriendsActivity();
                        return true;
                    } else if ("conversations".equals(firstPathElement)) {
                        openInboxActivity();
                        return true;
                    } else if ("objects".equals(firstPathElement)) {
                        // The stream list for the logged-in user is shown as the "person/tips"
                        // view of that user's own person screen. The scheme of the clicked link is
                        // reused to build the relative path.
                        openPersonViewActivity(Uri.parse(scheme + ":" + "person/tips"),
                                app.getSettingsHelper().getUsername());
                        return true;
                    } else if ("test_bk_urls".equals(firstPathElement)) {
                        openTestUrl();
                    }
                    break;
                case 2:
                    // Two-segment routes. tabs/inbox and tabs/discover_friends open those screens.
                    // places/<id> and people/<login> open detail screens. me/badges and me/config
                    // open the user's own badges and settings. objects/new, badges/<anything> and
                    // help/faq are consumed with no action.
                    if ("tabs".equals(firstPathElement)) {
                        if ("inbox".equals(lastPathElement)) {
                            openInboxActivity();
                            return true;
                        } else if ("discover_friends".equals(lastPathElement)) {
                            openDiscoverFriendsActivity();
                            return true;
                        }
                    } else if ("objects".equals(firstPathElement)) {
                        if ("new".equals(lastPathElement)) {
                            return true;
                        }
                    } else if ("places".equals(firstPathElement)) {
                        openPlaceDetailActivity(lastPathElement);
                        return true;
                    } else if ("people".equals(firstPathElement)) {
                        openPersonViewActivity(Uri.parse(scheme + ":" + "person/info"),
                                lastPathElement);
                        return true;
                    } else if ("me".equals(firstPathElement) && "badges".equals(lastPathElement)) {
                        openPersonViewActivity(Uri.parse(scheme + ":" + "person/badges"),
                                app.getSettingsHelper().getUsername());
                        return true;
                    } else if ("me".equals(firstPathElement) && "config".equals(lastPathElement)) {
                        // The whole URI, query included, is passed on, so a section such as
                        // ?section=password reaches the settings screen.
                        openSettingsActivity(uri);
                        return true;
                    } else if ("badges".equals(firstPathElement)) {
                        return true;
                    } else if ("help".equals(firstPathElement) && "faq".equals(lastPathElement)) {
                        return true;
                    }
                    break;
                case 3:
                    // For me/conversations/new, a user_id query wins over conversation[user_id].
                    // For example, ?user_id=42 composes a message to "42", and a place_id alone
                    // opens the add-people screen. With none of these the link is still consumed.
                    // Any other third segment is opened as a conversation id.
                    if ("me".equals(firstPathElement) && "conversations".equals(pathSegments.get(1))) {
                        if ("new".equals(lastPathElement)) {
                            // start new conversation
                            final String placeId = uri.getQueryParameter("place_id");
                            final String userId = uri.getQueryParameter("user_id");
                            final String userId2 = uri.getQueryParameter("conversation[user_id]");
                            if (userId != null || userId2 != null) {
                                openComposeMessageActivity(userId != null ? userId : userId2);
                                return true;
                            } else if (placeId != null) {
                                openNewConversationAddPeopleActivity(placeId);
                                return true;
                            }
                        } else {
                            openConversationActivity(pathSegments.get(2));
                        }
                        return true;
                    } else if ("people".equals(firstPathElement)) {
                        final String personId = pathSegments.get(1);
                        if ("badges".equals(pathSegments.get(2))) { // person badge list
                            openPersonViewActivity(Uri.parse(scheme + ":" + "person/badges"),
                                    personId);
                            return true;
                        }
                    } else if ("places".equals(firstPathElement) && "directions".equals(lastPathElement)) {
                        // start the platform's default directions
                        String lat = uri.getQueryParameter("clat");
                        String lng = uri.getQueryParameter("clng");
                        String name = uri.getQueryParameter("display_name");
                        // Coordinates win over a name. clat=40.1 and clng=-105.2 give
                        // "geo:40.1,-105.2", while display_name alone gives a "geo:0,0?q=" search
                        // with the name URI-encoded. If neither is present, default handling
                        // applies.
                        if (lat != null && lng != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("geo:" + lat + "," + lng)));
                            return true;
                        } else if (name != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("geo:0,0?q=" + Uri.encode(name))));
                            return true;
                        }
                    }
                    break;
                case 4:
                    // Four-segment people links. For .../badges/<instance>, the link is consumed
                    // with no action. For .../block and .../friendship, the last segment picks
                    // create, destroy or edit, and segment 1 is the target user.
                    if ("people".equals(firstPathElement) && "badges".equals(pathSegments.get(2))) {
                        // person badge detail
                        final String personId = pathSegments.get(1);
                        String badgeInstanceId = pathSegments.get(3);
                        return true;
                    } else if ("people".equals(firstPathElement) && "block".equals(pathSegments.get(2))) {
                        if ("create".equals(lastPathElement) || "destroy".equals(lastPathElement)) {
                            // The request is built as an inner-class instance of the task. The
                            // boolean is true for "create" (block) and false for "destroy"
                            // (unblock). This activity receives the progress callbacks as the
                            // responder.
                            final ToggleUserBlockBackgroundTask task = new ToggleUserBlockBackgroundTask(this);
                            task.execute(task.new ToggleUserBlockRequest(pathSegments.get(1), // userId
                                    "create".equals(lastPathElement) ? true : false // createBlock?
                                    ));
                            return true;
                        } else if ("edit".equals(lastPathElement)) {
                            showBlockDialog(pathSegments.get(1));
                            return true;
                        }
                    } else if ("people".equals(firstPathElement) && "friendship".equals(pathSegments.get(2))) {
                        if ("create".equals(lastPathElement)) {
                            friend(pathSegments.get(1));
                            return true;
                        } else if ("destroy".equals(lastPathElement)) {
                            betray(pathSegments.get(1));
                            return true;
                        } else if ("edit".equals(lastPathElement)) {
                            showFriendshipDialog(pathSegments.get(1));
                            return true;
                        }
                    }
                    break;
            }
            // An app-scheme link that matched no route is reported handled so the WebView never
            // tries to load a bk-style URL. An unmatched http link on the app host returns false
            // and loads normally in the WebView.
            handled = !scheme.equals("http"); // ensure if we got here, this link is not valid
        } else if (scheme.equalsIgnoreCase("mailto")
                || scheme.equalsIgnoreCase("tel")
                || scheme.equalsIgnoreCase("http")) {
            // mailto, tel and other http links leave the app through a plain view intent. https
            // and other schemes fall to the final branch and return false, so the WebView loads
            // them.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Starts the unfriend task for the login. Its progress and completion come back through
     * unfriendingPerson and personUnfriended.
     */
    public void betray(String userLogin) {
        new UnfriendPersonBackgroundTask(this).execute(userLogin);
    }

    /**
     * Starts the friendship task for the login. Its progress and completion come back through
     * creatingFriendship and friendshipCreated.
     */
    public void friend(String userLogin) {
        new CreateFriendshipBackgroundTask(this).execute(userLogin);
    }

    /**
     * A single dialog offers both directions: the positive button sends a block request (true) and
     * the negative button sends an unblock request (false) for the same user id.
     */
    private void showBlockDialog(final String id) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.block_dialog_message)
                .setCancelable(true)
                .setPositiveButton(R.string.block,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                final ToggleUserBlockBackgroundTask task = new ToggleUserBlockBackgroundTask(
                                        AbstractWebActivity.this);
                                task.execute(task.new ToggleUserBlockRequest(id, true));
                            }
                        })
                .setNegativeButton(R.string.unblock,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                final ToggleUserBlockBackgroundTask task = new ToggleUserBlockBackgroundTask(
                                        AbstractWebActivity.this);
                                task.execute(task.new ToggleUserBlockRequest(id, false));
                            }
                        }
                )
                .create().show();
    }

    /**
     * The positive button calls friend and the negative button calls betray. Cancelling the dialog
     * does neither.
     */
    private void showFriendshipDialog(final String login) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.friendship_dialog_message)
                .setCancelable(true)
                .setPositiveButton(R.string.friend,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                friend(login);
                            }
                        })
                .setNegativeButton(R.string.unfriend,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                betray(login);
                            }
                        }
                )
                .create().show();
    }

    /**
     * Utility method that checks whether the {@link Uri} uses one of the bk schemes
     * or points at the http host handled by the app.
     */
    private boolean hasBrightkitePrefix(final Uri uri) {
        final String scheme = uri.getScheme();
        // && binds tighter than ||, so any bk, bkite or bkgt link qualifies whatever its host. An
        // http link qualifies only when its host is exactly the app's link host.
        return scheme.equals("bk") || scheme.equals("bkite") || scheme.equals("bkgt")
                || scheme.equals("http")
                && "links.service.example".equals(uri.getHost());
    }

    /**
     * Utility method for stripping off anything after and including the first period.
     *
     * @param string the string to be stripped.
     * @return if a period is found, the beginning of the string up to the period, otherwise
     *         unchanged.
     */
    private String sansSuffix(final String string) {
        // The regex removes the first period and everything after it. "sampleuser.json" becomes
        // "sampleuser", "a.b.c" becomes "a", and a string with no period is returned unchanged.
        return string.replaceFirst("\\..*", "");
    }

    /**
     * Utility method to find out if a page coming to the web pane is the same as the current page.
     */
    public boolean isSameAsCurrent(String url) {
        // Returns false when there is no WebView or no page loaded yet. An exact match against the
        // current or original URL counts as the same page.
        boolean result = false;
        if (webView == null) return false;
        final String previousUrl = webView.getUrl();
        if (previousUrl == null || previousUrl.equals("")) {
            return false;
        }
        final Uri newUri = Uri.parse(url);
        final Uri oldUri = Uri.parse(previousUrl);
        if (url.equals(previousUrl)
                || url.equals(webView.getOriginalUrl())) {
            result = true;
        } else if (hasBrightkitePrefix(newUri) && hasBrightkitePrefix(oldUri)) {
            List<String> uriPath = newUri.getPathSegments();
            // check for the persons tab first
            int uriPathSize = uriPath.size();
            // Segment 1 carries the person or place id, so at least two segments are needed.
            if (uriPathSize < 2) {
                // obviously has to have more than 1
                return result;
            }

            if (getParent() instanceof PersonTabActivity) {
                PersonTabActivity parent = (PersonTabActivity) getParent();
                IPerson person = parent.getPerson();
                String index = sansSuffix(uriPath.get(1));
                // A person matches by user name or by id. Friendship and block actions on that
                // person are excluded so they are still handled as actions and not treated as the
                // current page.
                if (person != null && (index.equals(person.getUserName()) || index.equals(person.getId()))) {
                    if (uriPathSize > 2 &&
                            ("friendship".equals(uriPath.get(2)) || "block".equals(uriPath.get(2)))) {
                        return false;
                    }
                    result = true;
                }
            }
            // check for the places tab
            if (this.getParent() instanceof VenueTabActivity) {
                VenueTabActivity parent = (VenueTabActivity) this.getParent();
                IPlace place = parent.getPlace();
                String index = sansSuffix(uriPath.get(1));
                // A place matches by id only. This check runs after the person check and can also
                // set the result to true.
                if (place != null && index.equals(place.getId())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The place id travels under "place_id_extra", the same key openPlaceDetailActivity uses for
     * the venue screen.
     */
    private void openNewConversationAddPeopleActivity(final String placeId) {
        Intent i = new Intent(this, NewConversationAddPeopleActivity.class);
        i.putExtra("place_id_extra", placeId);
        startActivity(i);
    }

    private void openDiscoverFriendsActivity() {
    }

    private void openInboxActivity() {
        Intent i = new Intent(this, ConversationListActivity.class);
        startActivity(i);
    }

    private void openSettingsActivity(final Uri settingsUri) {
        Intent openPrefs = new Intent(this, PrefsActivity.class);
        openPrefs.setData(settingsUri);
        startActivity(openPrefs);
    }

    /**
     * The conversation id travels under a fully qualified extra key, which the conversation list
     * screen must read with the same string.
     */
    private void openConversationActivity(final String conversationid) {
        Intent i = new Intent(this, GroupTextMessageListActivity.class);
        i.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", conversationid);
        startActivity(i);
    }

    private void openPlaceDetailActivity(final String placeId) {
        Intent i = new Intent(this, VenueTabActivity.class);
        i.putExtra("place_id_extra", placeId);
        startActivity(i);
    }

    /**
     * The recipient is wrapped in a one-element list because the compose screen takes its
     * recipients as a string list extra.
     */
    private void openComposeMessageActivity(final String recipientUserId) {
        Intent i = new Intent(this, ComposeMessageActivity.class);
        ArrayList<String> user_ids = new ArrayList<String>(1);
        user_ids.add(recipientUserId);
        i.putStringArrayListExtra("user_ids", user_ids);
        startActivity(i);
    }

    // loads a page of sample links for testing the link handling
    private void openTestUrl() {
        // Loading data directly leaves the current URL with no app host, so links on the test page
        // are routed through shouldOverrideUrlLoading like any other click.
        webView.loadData(testHtml, "text/html", "UTF-8");
    }

    /**
     * The relative path (such as person/info, person/badges or person/tips) is set as the intent
     * data to pick the tab. The id or login travels as "person_id_extra".
     */
    private void openPersonViewActivity(Uri relativePath, String userId) {
        Intent personView = new Intent(this, PersonTabActivity.class);
        personView.putExtra("person_id_extra", userId);
        personView.setData(relativePath);
        startActivity(personView);
    }

    /** Callback received when a sub-Activity started by this Activity returns a result.
     *
     * A returning post marks the web view for reload on the next resume.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than cancel counts as a completed post. The flag is consumed by
        // reloadWebView on the next onResume.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_POST:
                    reload = true;
                    break;
            }
        }
    }

    /**
     * Set by onActivityResult and cleared by every reloadWebView call, so a marked reload happens
     * at most once.
     */
    private boolean reload;

    @Override
    protected void onResume() {
        super.onResume();
        // Passes false so the page reloads on resume only when a post result set the flag.
        reloadWebView(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // pages whose setUpViews is empty never made a web view
        if (webView != null) {
            webView.stopLoading();
            removeJavascriptInterface();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Reloads when the flag is set or the caller forces it. The flag is cleared even when there is
     * no WebView, so a stale request never fires later.
     */
    public void reloadWebView(boolean needed) {
        if (webView != null && (reload || needed)) {
            webView.reload();
        }
        reload = false;
    }

    // //////////////////////////////////////////////////////////////
    // ...Interface implementations -- Busy Indicator reactors
    // //////////////////////////////////////////////////////////////
    @Override
    public void userBlockBegan() {
        // All three task pairs follow one pattern: the start callback shows a cancellable progress
        // indicator, and the end callback dismisses it and forces a reload so the page shows the
        // new state.
        showCancellableProgress();
    }

    @Override
    public void userBlockComplete(Boolean isBlocking) {
        // The isBlocking result is not used. The reload alone brings the page up to date.
        dismissProgress();
        reloadWebView(true);
    }

    @Override
    public void creatingFriendship() {
        showCancellableProgress();
    }

    @Override
    public void friendshipCreated() {
        dismissProgress();
        reloadWebView(true);
    }

    @Override
    public void unfriendingPerson() {
        showCancellableProgress();
    }

    @Override
    public void personUnfriended() {
        dismissProgress();
        reloadWebView(true);
    }

    /**
     * An implementation of {@link WebViewClient} (for magic word usage) to detect
     * and report errors encountered during a page load.
     */
    private class AbstractWebViewClient extends WebViewClient {
        /**
         * Three %s slots are filled, in order, with the header, explanation and action strings.
         * The action becomes a link that runs a script reload of the page.
         */
        private String mFailHtml = "<html><head></head><body><h1>%s</h1>"
                + "<h2>%s</h2><h2><a href=\"javascript:location.reload(true)\">%s</a></h2>"
                + "</body></html>";

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl)
        {
            String baseUrl = com.talnorio.api.config.Config.getMwBaseUrl();

            // Only failures under the magic-word base URL are replaced by the local error page.
            // Other failures keep the WebView's default error display.
            if (failingUrl != null && failingUrl.startsWith(baseUrl)) {
                String title = getString(R.string.fail_page_header);
                String detail = getString(R.string.fail_page_explanation);
                String refresh = getString(R.string.fail_page_action);
                String html = String.format(mFailHtml, title, detail, refresh);
                if (webView != null) {
                    // The failing URL is used as both base URL and history URL, so the error page
                    // sits in history under that address.
                    webView.loadDataWithBaseURL(failingUrl, html, "text/html", "UTF-8", failingUrl);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start shows the progress indicator, and onPageFinished dismisses it.
            showCancellableProgress();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgress();
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null URL is reported handled so the WebView loads nothing.
            boolean handled = false;
            if (url == null) {
                handled = true;
            } else if (com.talnorio.api.config.Config.isMagicWordsEnabled()) { // special magic
                // word url handling
                Uri uri = Uri.parse(url);
                final String scheme = uri.getScheme();

                // && binds tighter than ||, so a URL goes external when it contains one of the two
                // host fragments or when its scheme is neither http nor https.
                if (url.contains("youtube") || url.contains("maps.google") ||
                        (!"http".equalsIgnoreCase(scheme)) && !"https".equalsIgnoreCase(scheme))
                {
                    String mime = null;
                    // For file and content URIs, the URI is rebuilt as a file URI from its path,
                    // and the MIME type comes from the text after the last period. For example,
                    // "/music/song.MP3" gives "MP3", lowercased to "mp3" for lookup. A period in
                    // first or last position is ignored and the URL-based extension is used
                    // instead.
                    if ("file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)) {
                        String extension = null;
                        String path = uri.getPath();
                        if (path != null) {
                            File file = new File(path);
                            uri = Uri.fromFile(file);
                            int n = path.lastIndexOf(".");
                            if (n > 0 && n < path.length() - 1) {
                                extension = path.substring(n + 1);
                            }
                        }
                        if (extension == null) {
                            extension = MimeTypeMap.getFileExtensionFromUrl(url);
                        }
                        if (extension != null) {
                            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                    extension.toLowerCase());
                        }
                    }
                    // The inner catch retries without the MIME type. The outer catch shows a toast
                    // when the untyped retry also finds no app. Either way, the link is reported
                    // handled.
                    try {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            if (mime != null && mime.length() > 0) {
                                i.setDataAndType(uri, mime);
                            } else {
                                i.setData(uri);
                            }
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(uri);
                            startActivity(i);
                        }
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(AbstractWebActivity.this,
                                getString(R.string.failed_to_open_link),
                                Toast.LENGTH_LONG).show();
                    }
                    handled = true;
                } else {
                    // Web links under magic words load in this same WebView. Updating the bridge
                    // first adds it for magic-word pages and removes it when navigating away.
                    setJavascriptInterface(url);
                    view.loadUrl(url);
                    handled = true;
                }
            } else {
                // Without magic words, every link goes through the app-scheme router above.
                handled = interpretWebViewLink(view, url);
            }
            return handled;
        }
    }

    /**
     * Adds the bridge when magic words are enabled, the API level is not 9 or 10, the URL is under
     * the magic-word base URL and the bridge is not yet present. Removes it when it was present
     * and the URL is null or outside that base URL. In all other cases the state is left
     * unchanged.
     */
    private void setJavascriptInterface(String url) {
        if (com.talnorio.api.config.Config.isMagicWordsEnabled()
                && !mIsGingerbread
                && url != null
                && url.startsWith(com.talnorio.api.config.Config.getMwBaseUrl())
                && !mJavaScriptInterfaceAdded)
        {
            mJavaScriptInterfaceAdded = true;
            webView.addJavascriptInterface(getJavaInterFace(), "hdmjavainterface");
        } else if (mJavaScriptInterfaceAdded
                && (url == null || !url.startsWith(com.talnorio.api.config.Config.getMwBaseUrl()))) {
            mJavaScriptInterfaceAdded = false;
            removeJavascriptInterface();
        }
    }

    /**
     * The bridge is always registered under "hdmjavainterface", so removal targets that same name.
     */
    private void removeJavascriptInterface() {
        if (webView != null) {
            // this isn't directly called in the sdk until v11, so use reflection to call it if the current OS supports it
            if (Build.VERSION.SDK_INT >= 11) {
                Class<?>[] parameterTypes = new Class[] { java.lang.String.class };
                try {
                    Method m = webView.getClass().getMethod("removeJavascriptInterface", parameterTypes);
                    Object[] params = new Object[] { "hdmjavainterface" };
                    m.invoke(webView, params);
                } catch (SecurityException e) {

                } catch (NoSuchMethodException e) {

                } catch (IllegalArgumentException e) {

                } catch (IllegalAccessException e) {

                } catch (InvocationTargetException e) {

                }
            } else {
                // Below API 11, the name is rebound to null instead of being removed.
                webView.addJavascriptInterface(null, "hdmjavainterface");
            }
        }
    }

    /**
     * Class that proxies calls from magic word web pages to the application
     */
    class HdmJavaInterfaceHandler {
        /**
         * Search kinds passed from the public search methods to searchContent. Only audio and
         * video have column maps, so image and contact searches never build a query.
         */
        private static final int TYPE_SEARCH_AUDIO = 1;
        private static final int TYPE_SEARCH_VIDEO = 2;
        private static final int TYPE_SEARCH_IMAGES = 3;
        private static final int TYPE_SEARCH_CONTACTS = 4;

        /**
         * Set by startTimeTracking. If that was never called, stopTimeTracking shows time since
         * boot, because the field starts at zero and elapsedRealtime counts milliseconds since
         * boot.
         */
        private long mStartTime;

        public void startTimeTracking() {
            mStartTime = SystemClock.elapsedRealtime();
        }

        public void stopTimeTracking() {
            // The toast is posted to the UI thread, and the elapsed time is computed at that
            // point, in milliseconds.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AbstractWebActivity.this,
                            "Elapsed time: " + (SystemClock.elapsedRealtime() - mStartTime),
                            Toast.LENGTH_LONG).show();

                }
            });
        }

        /**
         * Each public search method takes a JSON object of field filters and the name of a script
         * function. The results later arrive as that function's argument.
         */
        public void searchAudio(final String searchString, final String callback) {
            searchContent(TYPE_SEARCH_AUDIO, searchString, callback);
        }

        public void searchVideo(final String searchString, final String callback) {
            searchContent(TYPE_SEARCH_VIDEO, searchString, callback);
        }

        public void searchImages(final String searchString, final String callback) {
            searchContent(TYPE_SEARCH_IMAGES, searchString, callback);
        }

        public void searchContacts(final String searchString, final String callback) {
            searchContent(TYPE_SEARCH_CONTACTS, searchString, callback);
        }

        /**
         * Has an empty body, so a page call to it has no effect.
         */
        public void shareMagicWord(final String mwJson, final String callback) {
        }

        private void searchContent(final int type, final String searchString,
                final String callback)
        {
            // A null callback or search string ends the request at once, with no reply to the
            // page.
            if (callback != null && searchString != null) {
                // The WebView URL is read on the UI thread. The request goes ahead only when the
                // page now showing is under the magic-word base URL, and that URL is saved as the
                // caller URL.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = null;
                        if (webView != null) {
                            url = webView.getUrl();
                        }
                        if (url != null && url.startsWith(com.talnorio.api.config.Config.getMwBaseUrl())) {
                            final SearchArguments search = createSearchArquments(type,
                                    searchString, url);
                            if (search != null) {
                                // The content query runs on a new thread. The result is then
                                // posted back to the UI thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            final String json = searchContentFromPhone(search);
                                            final StringBuilder buf = new StringBuilder();
                                            // The JSON is passed as a literal argument. With
                                            // callback "onAudio" and no rows, the loaded URL is
                                            // "javascript:onAudio({})".
                                            buf.append("javascript:").append(callback).append("(")
                                                    .append(json).append(")");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The script is run only if the WebView still shows
                                                    // the page that asked, compared case-insensitively,
                                                    // so a reply never reaches a page the user has left.
                                                    if (webView != null
                                                            && webView.getUrl().equalsIgnoreCase(
                                                                    search.mCallerUrl))
                                                    {
                                                        webView.loadUrl(buf.toString());
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                        }
                                    }
                                }.start();
                            }
                        }
                    }
                });
            }
        }

        /**
         * Builds the content-provider query from the page's JSON filter. Returns null for an empty
         * string, for non-JSON input, for image and contact types, or when no key maps to a
         * column.
         */
        private SearchArguments createSearchArquments(int searchType, String searchString,
                String mwReferreUrl)
        {
            SearchArguments search = null;
            if (searchString != null && searchString.length() != 0 && mwReferreUrl != null) {
                Uri mediaUri = null;
                Map<String, String> columnMap = null;
                String[] contentFields = null;
                String[] returnValues = null;
                String sortOrder = null;
                StringBuffer selectionString = new StringBuffer();
                List<String> arguments = new ArrayList<String>();
                switch (searchType) {
                    case TYPE_SEARCH_AUDIO:
                        mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        columnMap = sAudioColumnMap;
                        contentFields = new String[] { MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.DATA
                        };
                        returnValues = new String[] { "album", "artist", "title", "path" };
                        // Audio results are sorted by album. Video leaves the sort order null, so
                        // the provider's default order applies.
                        sortOrder = MediaStore.Audio.Media.ALBUM;
                        break;
                    case TYPE_SEARCH_VIDEO:
                        mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        columnMap = sVideoColumnMap;
                        contentFields = new String[] { MediaStore.Video.Media.ALBUM,
                                MediaStore.Video.Media.ARTIST,
                                MediaStore.Video.Media.TITLE,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.DESCRIPTION
                        };
                        returnValues = new String[] { "album", "artist", "title", "path",
                                "description" };
                        break;
                    case TYPE_SEARCH_IMAGES:
                        // no column mapping for images, so no search is built
                        mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case TYPE_SEARCH_CONTACTS:
                        mediaUri = ContactsContract.Contacts.CONTENT_URI;
                        break;
                    default:
                        break;
                }

                // Image and contact types set only the URI and leave the column map and field
                // arrays null, so this block is skipped and null is returned.
                if (mediaUri != null && columnMap != null && returnValues != null
                        && contentFields != null)
                {
                    try {
                        JSONObject obj = new JSONObject(searchString);
                        boolean hasParameter = false;
                        // Keys with empty names, empty values, or no mapped column are skipped.
                        // For example, {"artist":"Beat","title":"","year":"1999"} for audio gives
                        // the selection "artist like ?" with the single argument "%Beat%".
                        @SuppressWarnings("unchecked")
                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            if (key == null || key.length() == 0) {
                                continue;
                            }
                            String value = obj.optString(key, null);
                            if (value == null || value.length() == 0) {
                                continue;
                            }
                            String contentField = columnMap.get(key);
                            if (contentField == null || contentField.length() == 0) {
                                continue;
                            }
                            // Matched filters are joined with " and ", so every given field must
                            // match as a substring.
                            if (hasParameter) {
                                selectionString.append(" and ");
                            }
                            hasParameter = true;
                            selectionString.append(contentField).append(" like ?");
                            arguments.add("%" + value + "%");
                        }

                    } catch (JSONException e) {
                        // Malformed JSON returns null, and the search is dropped with no reply.
                        return search;
                    }

                    String selection = selectionString.toString();
                    String[] arrayArguments = arguments.toArray(new String[arguments.size()]);
                    if (selection.length() != 0 && arrayArguments.length != 0) {
                        search = new SearchArguments(arrayArguments, contentFields, returnValues,
                                mediaUri, sortOrder, selection, mwReferreUrl, searchType);
                    }
                }
            }
            return search;
        }

        /**
         * Runs the query and builds {"result":[...]}. Each row becomes an object keyed by the
         * return name at the same index as its column. Empty values are left out, rows with no
         * values are dropped, and when no rows remain the result is "{}".
         */
        private String searchContentFromPhone(SearchArguments search) {
            if (search == null) {
                return null;
            }
            Cursor cursor = null;
            JSONObject topObj = new JSONObject();
            try {
                cursor = getContentResolver().query(search.mContentUri, search.mContentFields,
                        search.mSelection, search.mArguments, search.mSortOrder);
                if (cursor != null && cursor.moveToFirst()) {
                    JSONArray array = new JSONArray();
                    do {
                        JSONObject obj = new JSONObject();

                        for (int i = 0; i < search.mContentFields.length; ++i) {
                            final String value = cursor.getString(
                                    cursor.getColumnIndex(search.mContentFields[i]));
                            if (value != null && value.length() > 0) {
                                String value2 = value;

                                // The file path column is reported with a "content:" prefix added
                                // to the raw path.
                                if (MediaStore.MediaColumns.DATA.equalsIgnoreCase(
                                        search.mContentFields[i]))
                                {
                                    value2 = "content:" + value;
                                }

                                obj.put(search.mReturnValueFields[i], value2);
                            }
                        }
                        if (obj.length() > 0) {
                            array.put(obj);
                        }
                    } while (cursor.moveToNext());
                    if (array.length() > 0) {
                        topObj.put("result", array);
                    }
                }
            } catch (JSONException e) {
                // return what has been collected so far
            } finally {
                // The cursor is closed in every case, including after a JSON error.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return topObj.toString();
        }

        /**
         * Holds one prepared query. mContentFields and mReturnValueFields are parallel arrays:
         * index i pairs a provider column with the JSON key it is reported under. mCallerUrl is
         * the page URL that the reply must still match.
         */
        class SearchArguments {
            protected final String[] mArguments;
            protected final Uri mContentUri;
            protected final String mSortOrder;
            protected final String mSelection;
            protected final int mType;
            protected final String[] mContentFields;
            protected final String[] mReturnValueFields;
            protected final String mCallerUrl;

            SearchArguments(String[] arguments, String[] contentFields,
                    String[] returnValueFields, Uri contentUri, String sortOrder,
                    String selection, String callerUrl, int type)
            {
                mArguments = arguments;
                mContentUri = contentUri;
                mSortOrder = sortOrder;
                mSelection = selection;
                mType = type;
                mContentFields = contentFields;
                mReturnValueFields = returnValueFields;
                mCallerUrl = callerUrl;
            }
        }

    }
}
