/*
 * Drives a camera capture screen for subclasses, which supply the wanted photo size in
 * getPhotoDimensions and decide what to do with the shot in usePhoto. The SurfaceHolder callbacks
 * open, configure and release the camera as the preview surface comes and goes. Key presses and
 * the shutter button run a focus-then-capture sequence, coordinated through the isFocusing,
 * isFocused and pendingCapture flags and the autofocus callback. The picture callback keeps the
 * full JPEG bytes, shows a downsampled and possibly rotated bitmap, and swaps the screen from the
 * live preview to a review layout. From the review layout, the use button hands over to usePhoto
 * and the discard button restores the live preview.
 */
package com.obmeza.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.utils.CameraUtils;
import com.talnorio.api.utils.TalnoRioUtils;

import java.io.IOException;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback so that the camera's lifetime follows the preview surface
 * registered in setUpViews.
 */
public abstract class TakePhotoActivity extends TalnoRioActivity implements SurfaceHolder.Callback {
    protected static final String LOG_TAG = TakePhotoActivity.class.getName();

    // Dialogs
    private static final int PROBLEM_UPLOADING_DIALOG = 99;

    /**
     * Rotation in degrees (0, 90 or 180) that the orientation listener writes and the picture
     * callback applies to the preview bitmap; 0 means the bitmap is left as decoded.
     */
    protected int orientation = 0;
    /**
     * Records whether the camera preview is running, so surfaceChanged knows to stop it before
     * changing preview parameters.
     */
    private boolean inPreviewMode = false;

    // 'Controls'
    private Button usePhotoButton;
    private Button discardButton;
    private View buttonContainer;
    private View shutterButtonContainer;
    private ImageButton shutterButton;
    /**
     * Null when no tone generator could be built or after onPause; the autofocus callback checks
     * for null before beeping.
     */
    private ToneGenerator focusToneGenerator;

    // Populated when pictures are taken
    protected byte[] currentImageBytes;
    /**
     * Half-size decode of the last shot, used only for display; cleanupBitmaps recycles and nulls
     * it before usePhoto runs, so subclasses must read currentImageBytes instead.
     */
    protected Bitmap currentPreviewImage;

    // Camera components
    private SurfaceView surface;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Set from the autofocus result and reset after each capture; doCapture takes a picture only
     * while this is true.
     */
    private boolean isFocused;
    /**
     * Stops a second autofocus from starting while one is still waiting for its callback.
     */
    private boolean isFocusing;
    /**
     * Marks a capture that was requested before focus succeeded; the next successful autofocus
     * fires it, and a failed focus leaves it set.
     */
    private boolean pendingCapture;
    private OrientationEventListener orientationListener;

    // Elements we use when displaying the picture
    protected ImageView previewImageView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.take_photo);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // The listener is created before anything else runs because onPause, discardPhoto and the
        // picture callback use it directly.
        createOrientationListener();
        orientationListener.enable();

        // setUpViews must run first, since setUpListeners attaches handlers to the buttons it
        // looks up.
        setUpViews();
        setUpListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(orientationListener != null) {
            orientationListener.enable();
        }

        // The ToneGenerator constructor throws a RuntimeException when it cannot get audio
        // resources; leaving the field null then just silences the focus beep. A volume of 100 is
        // the top of its 0–100 range.
        try {
            focusToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }
        catch(RuntimeException e) {
            focusToneGenerator = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        orientationListener.disable();
        if(focusToneGenerator != null) {
            // Frees the tone generator's native resources while paused; onResume builds a new one.
            focusToneGenerator.release();
            focusToneGenerator = null;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal;
        switch(keyCode) {
        case KeyEvent.KEYCODE_FOCUS:
            // Acting only when the repeat count is 0 means a held key triggers focus once rather
            // than on every auto-repeat event.
            if(event.getRepeatCount() == 0) {
                doFocus();
            }
            retVal = true;
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            if(event.getRepeatCount() == 0) {
                // The D-pad centre passes true, so an unfocused press starts autofocus and the
                // capture follows when focus succeeds.
                doCapture(true);
            }
            retVal = true;
            break;
        case KeyEvent.KEYCODE_CAMERA:
            if(event.getRepeatCount() == 0) {
                // The camera key passes false: unless focus is already locked, it only marks the
                // capture as pending and relies on an autofocus, for example from the focus key,
                // to fire it.
                doCapture(false);
            }
            retVal = true;
            break;
        default:
            retVal = super.onKeyDown(keyCode, event);
            break;
        }

        return retVal;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // This is the managed dialog that onServiceError and onServiceTimeout open through
        // showDialog; its OK button dismisses it by the same id.
        if(id == PROBLEM_UPLOADING_DIALOG) {
            return new AlertDialog.Builder(TakePhotoActivity.this)
            .setTitle(R.string.problem_uploading)
            .setMessage(R.string.service_error)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismissDialog(PROBLEM_UPLOADING_DIALOG);
                    }
                })
                .create();
        }
        else {
            return super.onCreateDialog(id);
        }
    }

    private void createOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientationAngle) {
                if(orientationAngle == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }

                // The angle is split into bands: 230–299 gives 0, 46–229 gives 180, and 0–45 or
                // 300–359 give 90. For example, 270 gives 0, 100 gives 180, and both 10 and 320
                // give 90.
                if(orientationAngle > 45 && orientationAngle < 300) {
                    if(orientationAngle >= 230 && orientationAngle < 300) {
                        orientation = 0;
                    }
                    else if(orientationAngle > 45) {
                        orientation = 180;
                    }
                }
                else {
                    orientation = 90;
                }
            }
        };
    }

    private void doFocus() {
        if(!isFocusing) {
            // isFocusing becomes true only when a camera exists, so that without a camera the
            // guard does not lock out later focus attempts.
            isFocusing = camera != null;
            isFocused = false;

            if(camera != null) {
                // Preview is restarted first because takePicture stops it, and autofocus needs a
                // running preview.
                camera.startPreview();
                camera.autoFocus(autoFocusCallback);
            }
        }
    }

    private void doCapture(boolean needsFocus) {
        if(isFocused && camera != null) {
            Camera.Parameters params = camera.getParameters();

            // The picture size is picked by CameraUtils.getBestSize from the sizes the camera
            // supports, using the subclass's requested dimensions.
            List<CameraUtils.Size> sizes = CameraUtils.getSupportedPictureSizes(params);
            int[] dim = getPhotoDimensions();
            CameraUtils.Size size = CameraUtils.getBestSize(sizes, dim[0], dim[1]);

            params.setPictureSize(size.width, size.height);
            camera.setParameters(params);
            // Only the JPEG callback is given, so the result arrives in pictureCallback.
            camera.takePicture(null, null, pictureCallback);
            // Clearing focus means the next shot needs a fresh autofocus.
            clearFocus();
        }
        else {
            // Without focus the request is deferred, and it is taken later by the autofocus
            // callback.
            pendingCapture = true;
            if(needsFocus) {
                doFocus();
            }
        }
    }

    private void clearFocus() {
        isFocusing = false;
        isFocused = false;
    }

    private void showBitmapPreview() {
        // The review layout replaces the live preview; showCameraPreview performs the opposite
        // swap.
        surface.setVisibility(View.GONE);
        shutterButtonContainer.setVisibility(View.GONE);

        previewImageView.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);
        previewImageView.setImageBitmap(currentPreviewImage);

        // Let the sensor pick the orientation while the picture is shown
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * The bitmap is detached from the ImageView before it is recycled, because drawing a recycled
     * bitmap throws.
     */
    private void cleanupBitmaps() {
        // Ensure the image view's bitmap reference is nulled, then get rid of the 
        // bitmap reference itself, and hint to the GC that it's a good time to tidy up
        previewImageView.setImageBitmap(null);
        if(currentPreviewImage != null) {
            currentPreviewImage.recycle();
            currentPreviewImage = null;
            System.gc();
        }
    }

    private void showCameraPreview() {
        previewImageView.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.GONE);

        surface.setVisibility(View.VISIBLE);
        shutterButtonContainer.setVisibility(View.VISIBLE);

        // The previous shot's bytes are dropped, so usePhoto cannot pick up a discarded picture.
        currentImageBytes = null;

        cleanupBitmaps();

        inPreviewMode = true;
        // The camera is null between surfaceDestroyed and the next surfaceCreated, and in that
        // window only the views are switched.
        if(camera != null) {
            camera.startPreview();
        }

        // Keep the camera preview in landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////// Implementation of SurfaceHolder.Callback
    ////////////////////////////////////////////////////////////////////////////////
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open opens the first back-facing camera and throws if the camera is unavailable.
        camera = Camera.open();

        // Default picture format and quality
        Camera.Parameters params = camera.getParameters();
        // Every picture from this camera is JPEG at quality 85; these settings are applied once
        // for each surface creation.
        params.setPictureFormat(PixelFormat.JPEG);
        params.set("jpeg-quality", 85);
        camera.setParameters(params);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if(inPreviewMode) {
            // The preview is stopped before its size is changed while it is running.
            camera.stopPreview();
        }
        Camera.Parameters params = camera.getParameters();
        try {
            // The exact surface size is tried first, because it fills the view when the camera
            // accepts it.
            params.setPreviewSize(w, h);
            camera.setParameters(params);
        }
        catch(RuntimeException e) {
            // The requested preview size was rejected, so fall back to the
            // best supported preview size
            List<CameraUtils.Size> sizes = CameraUtils.getSupportedPreviewSizes(params);
            // The best supported preview size is chosen for the same width and height the surface
            // reported.
            CameraUtils.Size size = CameraUtils.getBestSize(sizes, w, h);
            params.setPreviewSize(size.width, size.height);
            camera.setParameters(params);
        }

        try {
            camera.setPreviewDisplay(holder);
        }
        catch(IOException e) {
            // The IOException is rethrown unchecked because this callback method cannot declare
            // checked exceptions.
            throw new RuntimeException("Unable to show camera preview", e);
        }

        camera.startPreview();

        inPreviewMode = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is stopped before the camera is released. Nulling the field makes doFocus
        // and doCapture skip camera calls, and clearFocus resets the flags so the next camera
        // starts unfocused.
        camera.stopPreview();
        inPreviewMode = false;
        camera.release();
        camera = null;
        clearFocus();
    }
    ////////////////////////////////////////////////////////////////////////////////
    ////// End of SurfaceHolder.Callback implementation
    ////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    ////// Camera Callback Implementations
    ////////////////////////////////////////////////////////////////////////////////
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera callbackCamera) {
            isFocusing = false;
            // A failed focus leaves isFocused false, so a pending capture waits for another focus
            // attempt.
            isFocused = success;

            if(success) {
                final ToneGenerator tg = focusToneGenerator;
                if(tg != null) {
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
                }

                if(pendingCapture) {
                    // isFocused is now true, so this call takes the picture instead of deferring
                    // again.
                    doCapture(false);
                    clearFocus();
                    pendingCapture = false;
                }
            }
        }
    };

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera callbackCamera) {
            // Turning the listener off fixes the rotation at the value current when the shot was
            // taken; discardPhoto turns it back on.
            orientationListener.disable();

            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inJustDecodeBounds = false;
            bfo.inDither = false;
            bfo.inPreferredConfig = Bitmap.Config.RGB_565;
            // A sample size of 2 halves each side, so 2048x1536 decodes to 1024x768. At two bytes
            // per pixel in RGB_565, that is about 1.5 MB instead of about 12 MB for the full image
            // at four bytes per pixel.
            bfo.inSampleSize = 2;

            // Get the bitmap preview
            currentPreviewImage = BitmapFactory.decodeByteArray(data, 0, data.length, bfo);

            // Rotate the preview
            if(orientation != 0) {
                // The bitmap is rotated only for 90 or 180, and the returned bitmap replaces the
                // decoded one.
                currentPreviewImage = TalnoRioUtils.rotatePhoto(currentPreviewImage, orientation);
            }
            showBitmapPreview();

            // Save the image bytes
            currentImageBytes = data;
        }
    };
    ////////////////////////////////////////////////////////////////////////////////
    ////// End Camera Callback implementations
    ////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    ////// Class-specific Overrides and Methods 
    ////////////////////////////////////////////////////////////////////////////////
    protected void setUpViews() {
        // Every view is looked up by id in the take_photo layout that onCreate sets.
        previewImageView = (ImageView)findViewById(R.id.take_photo_bitmap_preview_image);
        buttonContainer = findViewById(R.id.take_photo_button_container);
        shutterButtonContainer = findViewById(R.id.shutter_button_container);
        usePhotoButton = ((Button)findViewById(R.id.take_photo_use_photo_button));
        discardButton = ((Button)findViewById(R.id.take_photo_discard_photo_button));
        shutterButton = ((ImageButton)findViewById(R.id.camera_shutter_button));
        surface = ((SurfaceView)findViewById(R.id.photo_camera_surface));

        surfaceHolder = surface.getHolder();
        // Registering this activity is what makes surfaceCreated, surfaceChanged and
        // surfaceDestroyed drive the camera.
        surfaceHolder.addCallback(this);
        // Push buffers is the surface type the camera preview requires on older Android platforms.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    protected void setUpListeners() {
        usePhotoButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    // The bitmap is released before usePhoto runs, which leaves only
                    // currentImageBytes for the subclass.
                    cleanupBitmaps();
                    usePhoto();
                }
            });

        discardButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    discardPhoto();
                }
            });

        shutterButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    doCapture(true);
                }
            });
    }

    protected void discardPhoto() {
        // The listener was disabled when the picture arrived, so it is re-enabled before returning
        // to the live preview.
        orientationListener.enable();
        showCameraPreview();
    }

    /**
     * Errors and timeouts are handled the same way: the progress indicator closes and the upload
     * problem dialog opens.
     */
    public void onServiceError(Class typeOfTask, Exception serviceException, String message) {
        dismissProgress();
        showDialog(PROBLEM_UPLOADING_DIALOG);
    }

    public void onServiceTimeout(Class typeOfTask, String message) {
        dismissProgress();
        showDialog(PROBLEM_UPLOADING_DIALOG);
    }

    public void reload() {}

    public int getMenuResourceId() {
        return -1;
    }

    /**
     * Returns the requested width and height in elements 0 and 1. They are passed to getBestSize
     * in the same positions as the surface width and height in surfaceChanged.
     */
    protected abstract int[] getPhotoDimensions();
    protected abstract void usePhoto();
}
