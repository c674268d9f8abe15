/*
 * Draws a circular progress arc for an audio clip. Thickness, colours, alpha, initial ratio and
 * whether to show the remaining ring come from XML attributes. onSizeChanged fits a square drawing
 * rectangle centred inside the padding. onDraw optionally strokes a full ring in remainingPaint,
 * then strokes the progress arc clockwise from the top. updateProgress changes the ratio and
 * redraws.
 */
package com.obnezo.app.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obnezo.app.R;

public class AudioClipProgressArch extends View {
    private static final String TAG = "app_" + AudioClipProgressArch.class.getSimpleName();
    private int DEFAULT_PROGRESS_COLOR = 0xFFFF0000;
    private int DEFAULT_REMAINING_COLOR = 0xFFFFFFFF;

    private Paint progressPaint;
    private Paint remainingPaint;
    private Path path;
    private RectF archRect;
    private float archThickness;
    private int progressColor;
    private int remainingColor;
    private float progressRatio;
    private boolean showRemaining;
    private int alpha;

    public AudioClipProgressArch(Context context) {
        super(context);
        init();
    }

    public AudioClipProgressArch(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.AudioClipProgressArch, 0, 0);
        try {
            // Attribute defaults apply when the layout omits a value; the alpha default is fully
            // opaque.
            archThickness = a.getDimension(R.styleable.AudioClipProgressArch_archThickness, 1);
            progressColor = a.getColor(R.styleable.AudioClipProgressArch_progressColor, DEFAULT_PROGRESS_COLOR);
            remainingColor = a.getColor(R.styleable.AudioClipProgressArch_remainingColor, DEFAULT_REMAINING_COLOR);
            progressRatio = a.getFloat(R.styleable.AudioClipProgressArch_progressRatio, 0);
            alpha = a.getInt(R.styleable.AudioClipProgressArch_alpha, 0xFF); //255
            showRemaining = a.getBoolean(R.styleable.AudioClipProgressArch_showRemaining, false);
        } finally {
            // Recycling in finally returns the TypedArray even if an attribute read throws.
            a.recycle();
        }
        // init builds the paints from the fields read above, so it must run after them.
        init();
    }

    /* **************************************************************
     *                    Public methods
     ***************************************************************/
    public void updateProgress(float ratio) {
        progressRatio = ratio;
        // invalidate schedules onDraw with the new ratio.
        invalidate();
        requestLayout();
    }

    public float getProgress() {
        return progressRatio;
    }

    /* **************************************************************
	 *					 Private methods
	 ***************************************************************/
    private void init() {
        progressPaint = new Paint();
        remainingPaint = new Paint();
        setupPaint(progressPaint, progressColor);
        setupPaint(remainingPaint, remainingColor);
        path = new Path();
    }

    private void setupPaint(Paint paint, int color) {
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        // setAlpha must follow setColor, because setColor replaces the alpha with the colour's
        // own.
        paint.setAlpha(alpha);
        paint.setStrokeWidth(archThickness);
        // STROKE draws only the arc's outline, archThickness wide, rather than a filled wedge.
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float xpad = (float)(getPaddingLeft() + getPaddingRight());
        float ypad = (float)(getPaddingTop() + getPaddingBottom());

        float ww = (float)w - xpad;
        float hh = (float)h - ypad;

        // Subtracting the thickness, together with the half-thickness offsets below, keeps the
        // whole stroke inside the padded area.
        float diameter = Math.min(ww, hh) - archThickness;
        archRect = new RectF(0, 0, diameter, diameter);
        // Centres the square along the longer side. For example, w=100, h=60, no padding and
        // thickness 4 give diameter 56, offset x = 20 + 2 = 22 and y = 2, so the circle spans x 22
        // to 78, centred at 50.
        if (ww > hh) {
            //Wider than higher
            archRect.offset(getPaddingLeft() + (ww / 2.0f - hh / 2.0f) + archThickness / 2.0f,
                    getPaddingTop() + archThickness / 2.0f);
        } else {
            //Higher than wider
            archRect.offset(getPaddingLeft() + archThickness / 2.0f,
                    getPaddingTop() + (hh / 2.0f - ww / 2.0f) + archThickness / 2.0f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showRemaining) {
            path.addArc(archRect, 0, 360);
            canvas.drawPath(path, remainingPaint);
        }
        // The path is reset before adding the progress arc so that it holds only that arc when
        // drawn.
        path.reset();
        // Angle 270 is the top of the circle and positive sweeps go clockwise. A ratio of 0.25
        // sweeps 90 degrees, from top to the right side.
        path.addArc(archRect, 270, progressRatio * 360.0f);
        canvas.drawPath(path, progressPaint);
    }
}
