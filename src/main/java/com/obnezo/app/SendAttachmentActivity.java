/*
 * Hosts the flow that picks or captures one attachment and sends it to one conversation, then
 * closes once the send request ends. The `type` from the launching intent chooses the path: a
 * camera picture, a camera video, a gallery image, or a YouTube or places fragment that calls back
 * through SendAttachmentFragmentParent. Device results come back through onActivityResult, and
 * camera videos are first copied off the UI thread by CopyTask. Each path stores the returned
 * AppRequest in `request`. The conversation listener callbacks, or a status check in onResume,
 * finish the activity when that request completes or fails.
 */
package com.obnezo.app;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.obnezo.app.util.MediaHandler;
import com.obnezo.app.youtube.YoutubeEntry;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SendAttachmentActivity extends AppCompatActivity implements SendAttachmentFragmentParent,
        ConversationListener {
    public static final String TAG = "app_SendAttachmentActivity";

    /**
     * These values serve both as the `type` intent extra and as the request codes for
     * startActivityForResult, so onActivityResult can switch on them directly.
     */
    public static final int TYPE_DEVICE_PICTURE = 0;
    public static final int TYPE_DEVICE_VIDEO = 1;
    public static final int TYPE_DEVICE_GALLERY = 2;
    public static final int TYPE_YOUTUBE_MUSIC = 3;
    public static final int TYPE_YOUTUBE_VIDEO = 4;
    public static final int TYPE_PLACE = 5;

    private static final String FRAGMENT_YOUTUBE_MUSIC_TAG = "youtube_music";
    private static final String FRAGMENT_YOUTUBE_VIDEO_TAG = "youtube_videos";
    private static final String FRAGMENT_PLACES_TAG = "places";

    private String conversationId;
    private int type;
    /**
     * Holds the destination URI of a camera capture. Once it is non-null, onCreate treats the
     * capture as already launched and does not start it again.
     */
    private Uri attachmentUri;
    /**
     * Only the video path stores this field, because the MIME type must survive until CopyTask
     * finishes and handleCopyTaskResult sends.
     */
    private String mimeType;
    /**
     * The send request being tracked. It is saved in the instance state so that a recreated
     * activity can check its status and finish if it has ended.
     */
    private AppRequest request;
    /**
     * While this is true the request callbacks are ignored, and onResume checks the request again
     * instead.
     */
    private boolean paused;
    private CopyTask copyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the manager before any AppManager.getConversationManager call in this class
        // runs.
        AppManager.getInstance().init(getApplicationContext());

        // The "conversationid" key is always written by onSaveInstanceState, so its presence marks
        // a restored state rather than the first launch.
        if (savedInstanceState != null && savedInstanceState.containsKey("conversationid")) {
            conversationId = savedInstanceState.getString("conversationid");
            type = savedInstanceState.getInt("type");
            attachmentUri = savedInstanceState.getParcelable("uri");
            request = savedInstanceState.getParcelable("request");
            mimeType = savedInstanceState.getString("mimetype");
        } else {
            Intent intent = getIntent();
            conversationId = intent.getStringExtra("conversationid");
            // If the intent has no type extra, the activity falls back to a camera picture.
            type = intent.getIntExtra("type", TYPE_DEVICE_PICTURE);
        }

        setContentView(R.layout.sendattachment_activity);
        // Add the back arrow
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.back_arrow);

        setSupportActionBar(toolbar);

        // After recreation a pending request is rechecked instead of starting anything. A non-null
        // attachmentUri means a capture was already launched, so it is not launched again. The
        // gallery picker is likewise not launched again when the activity is recreated.
        if (request != null) {
            handleRequest(request);
        } else if (attachmentUri == null && (type != TYPE_DEVICE_GALLERY || savedInstanceState == null)){
            setAttachment(type);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read in onCreate.
        savedInstanceState.putString("conversationid", conversationId);
        savedInstanceState.putString("mimetype", mimeType);
        savedInstanceState.putInt("type", type);
        savedInstanceState.putParcelable("uri", attachmentUri);
        savedInstanceState.putParcelable("request", request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        ConversationManager cm = AppManager.getConversationManager();
        // Registered here and removed in onPause, so callbacks only arrive while the activity is
        // in the foreground.
        cm.addListener(this);
        // Callbacks missed while paused are covered by checking the tracked request again.
        if (request != null) {
            handleRequest(request);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // The tracked request is kept, and onResume checks its status again.
        ConversationManager cm = AppManager.getConversationManager();
        cm.removeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any path that did not start a send, or did not start a video copy, leaves this false and
        // the activity finishes. A started send keeps the activity open until the request callback
        // arrives.
        boolean sent = false;
        switch (requestCode) {
            case TYPE_DEVICE_PICTURE:
                sent = handleDevicePictureResult(resultCode);

                break;
            case TYPE_DEVICE_VIDEO:
                sent = handleDeviceVideoResult(resultCode, data);

                break;
            case TYPE_DEVICE_GALLERY:
                sent = handleDeviceGalleryResult(resultCode, data);
                break;
        }
        if (!sent) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's back arrow acts like the system back button.
                super.onBackPressed();
                val = true;
                break;
            default:
                val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    private boolean handleDevicePictureResult(int resultCode) {
        boolean sent = false;
        // If either value is missing, nothing is sent and the temporary image is not deleted.
        if (conversationId != null && attachmentUri != null) {
            if (resultCode == RESULT_OK) {
                // This local variable hides the field. The picture path sends at once, so it does
                // not need to keep the MIME type.
                String mimeType = MediaHandler.getMimeType(attachmentUri, this);
                if (mimeType != null) {
                    sent = true;
                    // The captured file is added to the gallery only when it is actually being
                    // sent.
                    MediaHandler.addUriToGallery(this, attachmentUri);
                    ConversationManager cm = AppManager.getConversationManager();
                    request = cm.sendAttachment(conversationId, mimeType, attachmentUri);
                }
            }
            // If nothing sent because of an error, delete the temporary file
            if (!sent) {
                // This covers a cancelled capture or an unknown MIME type, so the empty or unused
                // file reserved in handleDevicePicture is removed.
                deleteTempFile(attachmentUri);
            }
        }
        return sent;
    }

    private boolean handleDeviceVideoResult(int resultCode, Intent intent) {
        boolean sent = false;
        if (conversationId != null && attachmentUri != null) {
            if (resultCode == RESULT_OK) {
                this.mimeType = MediaHandler.getMimeType(attachmentUri, this);
                if (mimeType != null) {
                    sent = true;
                    // The destination URI travels inside the result intent, so CopyTask gets both
                    // the source (getData) and the target from its single parameter.
                    intent.putExtra("uri", attachmentUri);
                    // Perform the copy in an async task
                    // to avoid blocking the UI.
                    copyTask = new CopyTask();
                    // On Honeycomb and later a plain execute runs on a serial executor. The thread
                    // pool lets this copy run without waiting behind other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
                    } else {
                        copyTask.execute(intent);
                    }
                }
            }
            if (!sent) {
                deleteTempFile(attachmentUri);
            }
        } else {
            // Without a conversation there is nothing to send to, so the reserved file is deleted.
            // deleteTempFile ignores a null URI.
            deleteTempFile(attachmentUri);
        }
        return sent;
    }

    private void deleteTempFile(Uri uri) {
        if (uri != null) {
            MediaHandler mh = MediaHandler.getInstance(this);
            mh.deleteAttachmentUri(uri);
        }
    }

    private boolean handleDeviceGalleryResult(int resultCode, Intent data) {
        boolean sent = false;
        // The combined check below tests conversationId a second time, but this early return
        // already handles null.
        if (conversationId == null) return false;
        // data can be null on some devices and in that case
        // nothing is sent
        if (resultCode == RESULT_OK && data != null && conversationId != null) {
            Uri uri = data.getData();
            if (MediaHandler.isMediaProviderSupported(this)) {
                // Only the read and write grants that the picker actually gave are kept. For
                // example, if the result flags carry read only, then takeFlags is read only.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Persisting the grant keeps the document readable after this activity is gone,
                // because the send is uploaded later through the conversation manager.
                getContentResolver().takePersistableUriPermission(uri, takeFlags);
            }
            Log.i(TAG, "sendAttachment uri new: " + uri);
            String mimeType = MediaHandler.getMimeType(uri, this);
            if (mimeType != null) {
                sent = true;
                ConversationManager cm = AppManager.getConversationManager();
                // The picked URI is sent as it is. Unlike the camera paths, no temporary file is
                // involved, so nothing is deleted on failure.
                request = cm.sendAttachment(conversationId, mimeType, uri);
            }
        }
        return sent;
    }

    private void setAttachment(int type) {
        switch (type) {
            case TYPE_DEVICE_PICTURE:
                handleDevicePicture();
                break;
            case TYPE_DEVICE_VIDEO:
                handleDeviceVideo();
                break;
            case TYPE_DEVICE_GALLERY:
                handleDeviceGallery();
                break;
            case TYPE_YOUTUBE_MUSIC:
                handleYoutubeMusic();
                break;
            case TYPE_YOUTUBE_VIDEO:
                handleYoutubeVideo();
                break;
            case TYPE_PLACE:
                handlePlace();
                break;
        }
    }

    private void handleRequest(AppRequest request) {
        ConversationManager cm = AppManager.getConversationManager();
        // Status codes 1, 2 and 3 finish the activity, and any other status leaves it open to wait
        // for a callback.
        int status = cm.getRequestStatus(request.id);
        switch (status) {
            case 1:
            case 2:
            case 3:
                finish();
                break;

            default:
                // Do nothing
                break;
        }
    }

    private void handleDevicePicture() {
        MediaHandler mh = MediaHandler.getInstance(this);
        // If no URI can be reserved, or no camera app resolves, nothing is launched and
        // attachmentUri stays null.
        Uri uri = mh.getNewImageUri();

        if (uri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                // Set only after a camera app is known to exist, so a non-null value always means
                // a capture was started.
                attachmentUri = uri;
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, TYPE_DEVICE_PICTURE);
            }
        }
    }

    private void handleDeviceVideo() {
        MediaHandler mh = MediaHandler.getInstance(this);
        Uri uri = mh.getNewVideoUri();

        if (uri != null) {
            // No EXTRA_OUTPUT is given, so the recorder returns its own content URI in the result,
            // and copyVideoFile copies it into the reserved file.
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                attachmentUri = uri;
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                // Asks the recorder to stop after 20 seconds.
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
                startActivityForResult(intent, TYPE_DEVICE_VIDEO);
            }
        }
    }

    private void handleDeviceGallery() {
        // With the document provider the grant can be made persistable. The fallback uses the
        // MediaStore image picker.
        if (MediaHandler.isMediaProviderSupported(this)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, TYPE_DEVICE_GALLERY);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, TYPE_DEVICE_GALLERY);
        }
    }

    private void handleYoutubeMusic() {
        getSupportActionBar().setTitle(getString(R.string.app_title_youtube_music));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An existing fragment with this tag, for example one restored after recreation, is
        // reused, so its state and arguments are kept.
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_YOUTUBE_MUSIC_TAG);
        if (fragment == null) {
            fragment = new YoutubeFragment();
            Bundle args = new Bundle();
            args.putSerializable("video_type", YoutubeFragment.VideoType.MUSIC);
            fragment.setArguments(args);
        }
        ft.replace(R.id.fragment_container, fragment, FRAGMENT_YOUTUBE_MUSIC_TAG);
        ft.commit();
    }

    private void handleYoutubeVideo() {
        getSupportActionBar().setTitle(getString(R.string.app_title_youtube_videos));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_YOUTUBE_VIDEO_TAG);
        if (fragment == null) {
            fragment = new YoutubeFragment();
            Bundle args = new Bundle();
            args.putSerializable("video_type", YoutubeFragment.VideoType.VIDEO);
            fragment.setArguments(args);
        }
        ft.replace(R.id.fragment_container, fragment, FRAGMENT_YOUTUBE_VIDEO_TAG);
        ft.commit();
    }

    private void handlePlace() {
        getSupportActionBar().setTitle(getString(R.string.app_title_places));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_PLACES_TAG);
        if (fragment == null) {
            fragment = new PlacesFragment();
        }
        ft.replace(R.id.fragment_container, fragment, FRAGMENT_PLACES_TAG);
        ft.commit();
    }

    // Youtube callback
    @Override
    public void sendYoutubeAttachment(YoutubeEntry entry) {
        if (entry != null && conversationId != null) {
            ConversationManager cm = AppManager.getConversationManager();

            // Every YouTube entry is sent as "video/mp4" along with the entry's URL and its
            // high-quality thumbnail URL.
            request = cm.sendAttachment(conversationId, "video/mp4", entry.url,
                    entry.hQThumbnailUrl,
                    MessageAttachment.ReferenceSource.YOUTUBE);
        }
    }

    // Places callback
    @Override
    public void sendPlaceAttachment(String mediaUri) {
        ConversationManager cm = AppManager.getConversationManager();
        if (mediaUri != null && conversationId != null) {
            // Places send only a media URI string, with no MIME type.
            request = cm.sendAttachment(conversationId, mediaUri);
        }
    }

    @Override
    public void onConversationStored(Conversation conversations) {

    }

    @Override
    public void onConversationDeleted(String conversationId) {

    }

    @Override
    public void onMessagesStored(String conversationId, List<ChatMessage> messages) {

    }

    @Override
    public void onMessageReplaced(String tmpId, ChatMessage newMessage) {

    }

    @Override
    public void onMessageStateChanged(String conversationId, String messageId,
            ChatMessage.ChatMessageStatus status) {

    }

    @Override
    public void onConversationRequestFinished(AppRequest request, Bundle values) {
        // When paused, the result is left for onResume to pick up through handleRequest.
        if (paused) return;
        // Requests are matched by id, because the listener hears about every conversation request,
        // not only this one.
        if (this.request != null && this.request.id == request.id) {
            attachmentUri = null;
            this.request = null;

            finish();
        }
    }

    @Override
    public void onConversationRequestFailed(AppRequest request, RequestError error) {
        // A failure caused by logout is left for MainActivity.checkLoggedOut to handle, and this
        // activity stays as it is.
        if (paused || MainActivity.checkLoggedOut(this)) return;
        if (request.equals(this.request)) {
            attachmentUri = null;

            this.request = null;

            finish();
        }
    }

    @Override
    public void onMessagesDeleted(List<String> messageIds) {
    }

    /**
     * Copies the recorded video off the UI thread. The result is handled back on the UI thread in
     * onPostExecute.
     */
    private class CopyTask extends AsyncTask<Intent, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Do nothing
        }

        @Override
        protected Boolean doInBackground(Intent... params) {
            Intent intent = params[0];
            Uri uri = intent.getParcelableExtra("uri");

            return copyVideoFile(intent, uri);
        }

        @Override
        protected void onPostExecute(Boolean val) {
            // This runs on the UI thread, so handleCopyTaskResult can safely read the activity's
            // fields and start the send.
            handleCopyTaskResult(val);
            // Cleared once the task has finished.
            copyTask = null;
        }

        @Override
        protected void onCancelled() {
            copyTask = null;
        }
    }

    private void handleCopyTaskResult(boolean copied) {
        // The fields are checked again because the activity state may have changed while the copy
        // ran. Any failure deletes the reserved file.
        if (copied && conversationId != null && attachmentUri != null && mimeType != null) {
            MediaHandler.addUriToGallery(this, attachmentUri);
            ConversationManager cm = AppManager.getConversationManager();
            request = cm.sendAttachment(conversationId, mimeType, attachmentUri);
        } else {
            deleteTempFile(attachmentUri);
        }
    }

    private boolean copyVideoFile(Intent intent, Uri uri) {
        boolean copied = false;
        // getData is the recorder's source URI, and uri is the reserved destination put into the
        // extras in handleDeviceVideoResult.
        if (intent != null && intent.getData() != null && uri != null) {
            BufferedInputStream videoIn = null;
            BufferedOutputStream fileOut = null;
            try {
                AssetFileDescriptor videoAsset = getContentResolver()
                        .openAssetFileDescriptor(intent.getData(), "r");
                if (videoAsset != null) {
                    videoIn = new BufferedInputStream(
                            videoAsset.createInputStream());
                    // The destination is opened as a local file at the URI's path component.
                    File file = new File(uri.getPath());

                    fileOut = new BufferedOutputStream(new FileOutputStream(
                            file));

                    int read;
                    byte[] b = new byte[1024];
                    // Copies in 1 KB chunks until read returns -1 at end of stream. For example, a
                    // 2500-byte video copies 1024, 1024 and then 452 bytes.
                    while ((read = videoIn.read(b)) > 0) {
                        fileOut.write(b, 0, read);
                    }
                    fileOut.flush();

                    copied = true;
                }
            } catch (OutOfMemoryError ooe) {
                Log.w(TAG, ooe);
            } catch (IOException ie) {
                Log.w(TAG, ie);
            } finally {
                // Each stream is closed on its own, so a failure to close one does not skip the
                // other.
                if (videoIn != null) {
                    try {
                        videoIn.close();
                    } catch (IOException ie) {
                        // Ignore
                    }
                }
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException ie) {
                        // Ignore
                    }
                }
            }
        } else {
            Log.w(TAG, "Intent, Data or Uri is null copyVideoFile");
        }

        return copied;
    }
}
