/*
 * Classifies MIME type strings by exact, case-sensitive match against three string arrays loaded
 * from resources at construction. getType checks audio, then video, then image, and returns the
 * first match. It returns MIMETYPE_UNKNOWN for null or unlisted types. isPlayable accepts audio or
 * video types.
 */
package com.obnezo.app.util;

import android.content.Context;
import android.content.res.Resources;

import com.obnezo.app.R;

/**
 * Class used to handle MimeTypes.
 * Known mimetypes audio, image and video are included in string array resources.
 */
public final class MimeTypeHandler {

    /**
     * Codes returned by getType; 0 covers null input and types absent from every list.
     */
    public static final int MIMETYPE_UNKNOWN = 0;
    public static final int MIMETYPE_IMAGE = 1;
    public static final int MIMETYPE_VIDEO = 2;
    public static final int MIMETYPE_AUDIO = 3;

    private String[] mimeTypesAudio;
    private String[] mimeTypesVideo;
    private String[] mimeTypesImage;

    public MimeTypeHandler(Context context) {

        Resources res = context.getResources();
        mimeTypesAudio = res.getStringArray(R.array.mimetype_audio);
        mimeTypesVideo = res.getStringArray(R.array.mimetype_video);
        mimeTypesImage = res.getStringArray(R.array.mimetype_image);
    }

    public int getType(String mimeType) {

        int type = MIMETYPE_UNKNOWN;
        // The order decides the result when a type appears in more than one array: audio wins over
        // video, and video over image.
        if (isAudioMimeType(mimeType)) {
            type = MIMETYPE_AUDIO;
        } else if (isVideoMimeType(mimeType)) {
            type = MIMETYPE_VIDEO;
        } else if (isImageMimeType(mimeType)) {
            type = MIMETYPE_IMAGE;
        }
        return type;
    }

    public boolean isPlayable(String mimeType) {

        return isAudioMimeType(mimeType) || isVideoMimeType(mimeType);
    }

    public boolean isAudioMimeType(String mimeType) {

        boolean result = false;
        if (mimeType != null) {
            // Scans from the last element down to index 0; i runs from length down to 1, so i-1
            // stays in range, and an empty array skips the loop.
            for (int i = mimeTypesAudio.length; i > 0 ; i--) {
                if (mimeType.equals(mimeTypesAudio[i-1])) {
                    return true;
                }
            }
        }
        return result;
    }

    public boolean isImageMimeType(String mimeType) {

        boolean result = false;
        if (mimeType != null) {
            for (int i = mimeTypesImage.length; i > 0 ; i--) {
                if (mimeType.equals(mimeTypesImage[i-1])) {
                    return true;
                }
            }
        }
        return result;
    }

    public boolean isVideoMimeType(String mimeType) {

        boolean result = false;
        if (mimeType != null) {
            for (int i = mimeTypesVideo.length; i > 0 ; i--) {
                if (mimeType.equals(mimeTypesVideo[i-1])) {
                    return true;
                }
            }
        }
        return result;
    }
}
