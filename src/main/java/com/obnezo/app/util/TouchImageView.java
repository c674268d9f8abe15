package com.obnezo.app.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its image and lets the user zoom it with two fingers (1x to 4x), move the
 * zoomed image with one, and double tap to toggle between fitting and 2x.
 */
public class TouchImageView extends ImageView {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    private Matrix matrix = new Matrix();
    private float zoom = 1f;
    private float panX;
    private float panY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                panX -= dx;
                panY -= dy;
                updateMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setZoom(zoom > MIN_ZOOM ? MIN_ZOOM : 2f);
                return true;
            }
        });
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /**
     * Sets the zoom, 1 being the whole image fitted and centred in the view.
     */
    public void setZoom(float scale) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
        if (zoom == MIN_ZOOM) {
            panX = 0;
            panY = 0;
        }
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        if (d == null || matrix == null || vw == 0 || vh == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        float scale = Math.min(vw / dw, vh / dh) * zoom;
        float sw = dw * scale;
        float sh = dh * scale;
        // the image may move only as far as its zoomed edges reach the view's edges
        float maxX = Math.max(0, (sw - vw) / 2);
        float maxY = Math.max(0, (sh - vh) / 2);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));

        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((vw - sw) / 2 + panX, (vh - sh) / 2 + panY);
        setImageMatrix(matrix);
    }
}
