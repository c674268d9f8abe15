package com.obnezo.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnezo.app.R;
import com.obnezo.sdk.util.ValueUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Utility class to handle media files (images/videos/audios).
 */
public final class MediaHandler {

    private static final String TAG = "app_MediaHandler";

    private static final String FOLDER_PICTURES = "Pictures";
    private static final String FOLDER_VIDEOS = "Videos";
    private static final String FOLDER_AUDIOS = "Audios";

    /**
     * Created lazily and never cleared. Only the first context passed to getInstance sets appName
     * for the life of the process.
     */
    private static MediaHandler mediaHandler;

    // The app name
    private String appName;

    public MediaHandler(Context context) {
        appName = context.getString(R.string.idtm_app_name);
    }

    public static final MediaHandler getInstance(Context context) {

        if (mediaHandler == null) {
            mediaHandler = new MediaHandler(context);
        }
        return MediaHandler.mediaHandler;
    }

    /**
     * Checks if external storage is available for read and write operations.
     *
     * @return True of false to indicate if external storage is available for read and write operations.
     */
    public boolean isExternalStorageWritable() {

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable. A read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;

    }

    /**
     * Checks if media folders exists. If not, creates them.
     *
     * @param context The Context.
     * @return        True or false to indicate if folders are ready to be used.
     */
    public boolean prepareStorage(Context context) {

        File appFolder;
        File picturesFolder;
        File videosFolder;

        boolean result = false;
        if (isExternalStorageWritable()) {

            // Use sdcard/ApplicationName/ApplicationName_FolderType
            appFolder = Environment.getExternalStorageDirectory();
            // Path layout: with appName "Chat" this gives <external storage>/Chat/Chat_Pictures.
            picturesFolder = new File(new File(appFolder, appName),
                    appName + "_" + MediaHandler.FOLDER_PICTURES);
            videosFolder = new File(new File(appFolder, appName),
                    appName + "_" + MediaHandler.FOLDER_VIDEOS);
            // Short-circuits, so if the pictures folder fails the videos folder is not attempted.
            // Returns true only when both are available. The audio folder is created on demand by
            // getAudiosFolder.
            result = picturesFolder.exists() || picturesFolder.mkdirs();
            result = result && (videosFolder.exists() || videosFolder.mkdirs());
        }
        return result;
    }

    /**
     * Checks if a documents provider with the media documents authority exists.
     *
     * @param context The Context.
     *
     * @return true if such a provider is available.
     */
    public static final boolean isMediaProviderSupported(Context context) {

        boolean result = false;
        // DocumentsContract and queryIntentContentProviders exist only from KitKat, so older
        // versions report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PackageManager pm = context.getPackageManager();
            Intent i = new Intent(DocumentsContract.PROVIDER_INTERFACE);
            List<ResolveInfo> providers = pm.queryIntentContentProviders(i, 0);
            for (ResolveInfo info : providers) {
                if (info != null && info.providerInfo != null) {

                    // Use the authority to build an uri
                    String authority = info.providerInfo.authority;
                    // The authority is parsed through a Uri, so the comparison uses the parsed
                    // authority.
                    Uri uri = Uri.parse("content://" + authority);
                    if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    private File getPicturesFolder() {

        File result = null;
        if (isExternalStorageWritable()) {
            File appFolder = Environment.getExternalStorageDirectory();
            File picturesFolder = new File(new File(appFolder, appName),
                    appName + "_" + MediaHandler.FOLDER_PICTURES);
            // A missing folder is created. If mkdirs fails, null is returned, the same as when
            // storage is not writable.
            if (!picturesFolder.isDirectory()) {
                if (!picturesFolder.mkdirs()) {
                    return result;
                }
            }
            result = picturesFolder;
        }
        return result;
    }

    private File getVideosFolder() {

        File result = null;
        if (isExternalStorageWritable()) {
            File appFolder = Environment.getExternalStorageDirectory();
            File videosFolder = new File(new File(appFolder, appName),
                    appName + "_" + MediaHandler.FOLDER_VIDEOS);
            if (!videosFolder.isDirectory()) {
                if (!videosFolder.mkdirs()) {
                    return result;
                }
            }
            result = videosFolder;
        }
        return result;
    }

    private File getAudiosFolder() {

        File result = null;
        if (isExternalStorageWritable()) {
            File appFolder = Environment.getExternalStorageDirectory();
            File audiosFolder = new File(new File(appFolder, appName),
                    appName + "_" + MediaHandler.FOLDER_AUDIOS);
            if (!audiosFolder.isDirectory()) {
                if (!audiosFolder.mkdirs()) {
                    return result;
                }
            }
            result = audiosFolder;
        }
        return result;
    }

    /**
     * Deletes the file in the uri param.
     *
     * @param uri The uri of the file to delete.
     *
     */
    public void deleteAttachmentUri(Uri uri) {

        if (uri != null) {
            // The uri path is treated as a local file path. The delete result is not checked.
            File f = new File(uri.getPath());
            f.delete();
        }
    }

    /**
     * Creates a new uri of type file to be used on recording audios.
     *
     * @return A new Uri of type file.
     */
    public Uri getNewAudioUri() {

        // createTempFile inserts random digits between the prefix and the suffix, so calls within
        // the same millisecond still get distinct files.
        String filename = appName + "-" + ValueUtils.getFileName(System.currentTimeMillis());
        // Audio recordings use the .mp4 container, the same as video.
        String extension = ".mp4";

        File mediaFolder = getAudiosFolder();
        if (mediaFolder == null) {
            return null;
        }
        Uri result = null;
        try {
            File f = File.createTempFile(filename, extension, mediaFolder);
            // createTempFile creates the empty file on disk, so callers get a file Uri to a file
            // that already exists.
            if (f.exists() && f.isFile()) {
                result = Uri.fromFile(f);
            }
        } catch (IOException e) {
            // On failure the error is logged and null is returned, the same as when the folder is
            // missing.
            Log.wtf(TAG, e);
        }
        return result;
    }


    /**
     * Creates a new uri of type file to be used on taking videos.
     *
     * @return A new Uri of type file.
     */
    public Uri getNewVideoUri() {

        String filename = appName + "-" + ValueUtils.getFileName(System.currentTimeMillis());
        String extension = ".mp4";

        File mediaFolder = getVideosFolder();
        if (mediaFolder == null) {
            return null;
        }
        Uri result = null;
        try {
            File f = File.createTempFile(filename, extension, mediaFolder);
            if (f.exists() && f.isFile()) {
                result = Uri.fromFile(f);
            }
        } catch (IOException e) {
            Log.wtf(TAG, e);
        }
        return result;
    }

    /**
     * Creates a new uri of type file to be used on taking pictures.
     *
     * @return A new Uri of type file.
     */
    public Uri getNewImageUri() {

        String filename = appName + "-" + ValueUtils.getFileName(System.currentTimeMillis());
        String extension = ".jpg";

        File mediaFolder = getPicturesFolder();
        if (mediaFolder == null) {
            return null;
        }
        Uri result = null;
        try {
            File f = File.createTempFile(filename, extension, mediaFolder);
            if (f.exists() && f.isFile()) {
                result = Uri.fromFile(f);
            }
        } catch (IOException e) {
            Log.wtf(TAG, e);
        }
        return result;
    }

    /**
     * Registers a given uri in the gallery.
     *
     * @param context The Context.
     * @param uri     The Uri to be inserted in the library.
     */
    public static final void addUriToGallery(Context context, Uri uri) {

        // Asks the media scanner to index the file so it shows up in gallery apps. The broadcast
        // returns before scanning is done.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns the type of a given uri.
     *
     * @param uri     The image, video, or any other file uri
     * @param context The Context.
     * @return        A String with the MIME type for the uri.
     */
    public static final String getMimeType(Uri uri, Context context) {

        String type = null;
        ContentResolver cR = context.getContentResolver();
        // Content Uris get their type from the provider. Other Uris usually return null here and
        // fall back to an extension lookup.
        String mimeType = cR.getType(uri);
        if (mimeType == null) {
            String url = uri.toString();
            if (url != null) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                if (extension != null) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    type = mime.getMimeTypeFromExtension(extension);
                }
            }
        } else {
            type = mimeType;
        }
        return type;
    }
}
