package com.obnezo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.obnezo.app.util.MediaHandler;

/**
 * Gets a picture for an avatar and hands it back to the caller, without a screen of its own.
 * Expects the int extra "type": 32 takes a picture with the camera, 33 picks one from the
 * gallery. On success the result holds "mimetype" (String) and "uri" (Uri); otherwise the result
 * is cancelled.
 */
public class MediaHandlerActivity extends AppCompatActivity {
    private static final String TAG = "app_MediaHandlerActivity";

    public static final int TYPE_TAKE_PICTURE = 32;
    public static final int TYPE_FROM_GALLERY = 33;

    /**
     * The file the camera writes to, while a capture runs
     */
    private Uri pictureUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // the picker is already open; its result comes to onActivityResult
            pictureUri = savedInstanceState.getParcelable("uri");
            return;
        }
        boolean started = false;
        switch (getIntent().getIntExtra("type", 0)) {
            case TYPE_TAKE_PICTURE:
                started = handleTakePicture();
                break;
            case TYPE_FROM_GALLERY:
                started = handleFromGallery();
                break;
        }
        if (!started) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("uri", pictureUri);
    }

    private boolean handleTakePicture() {
        Uri uri = MediaHandler.getInstance(this).getNewImageUri();
        if (uri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                pictureUri = uri;
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, TYPE_TAKE_PICTURE);
                return true;
            }
            MediaHandler.getInstance(this).deleteAttachmentUri(uri);
        }
        return false;
    }

    private boolean handleFromGallery() {
        Intent intent;
        if (MediaHandler.isMediaProviderSupported(this)) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        intent.setType("image/*");
        startActivityForResult(intent, TYPE_FROM_GALLERY);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        if (resultCode == RESULT_OK) {
            if (requestCode == TYPE_TAKE_PICTURE) {
                uri = pictureUri;
                MediaHandler.addUriToGallery(this, uri);
            } else if (requestCode == TYPE_FROM_GALLERY && data != null) {
                uri = data.getData();
            }
        } else if (requestCode == TYPE_TAKE_PICTURE) {
            MediaHandler.getInstance(this).deleteAttachmentUri(pictureUri);
        }
        String mimeType = (uri != null) ? MediaHandler.getMimeType(uri, this) : null;
        if (mimeType != null) {
            Intent result = new Intent();
            result.putExtra("mimetype", mimeType);
            result.putExtra("uri", uri);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
