/*
 * Picasso transformation that copies the incoming bitmap into a mutable ARGB_8888 bitmap. On API
 * 17 and above it blurs that copy with RenderScript's intrinsic blur, then redraws it through a
 * lighting filter to darken it. The source bitmap is recycled and the copy is returned. If the
 * copy fails, the original is returned untouched.
 */
package com.obnezo.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;

import com.squareup.picasso.Transformation;

/**
 * Transformer that blurs an image with RenderScript and adds a filter of color over the bitmap.
 */
public final class BlurTransform implements Transformation {

    private Context context;

    public BlurTransform(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {

        RenderScript rs = RenderScript.create(context);
        // A mutable copy is needed because both the blur output and the canvas write into it; a
        // null copy skips all processing.
        Bitmap blurredBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (blurredBitmap != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Allocate memory for Renderscript to work with
                Allocation input = Allocation.createFromBitmap(rs, blurredBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

                Type t = input.getType();
                if (t != null) {
                    Allocation output=Allocation.createTyped(rs, t);


                    ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    // Radius 15 lies within ScriptIntrinsicBlur's accepted range of above 0 up to
                    // 25.
                    intrinsicBlur.setRadius(15);
                    intrinsicBlur.setInput(input);
                    intrinsicBlur.forEach(output);

                    output.copyTo(blurredBitmap);
                    intrinsicBlur.destroy();
                    output.destroy();
                }
                input.destroy();
            }

            // Darken the blurred background with a color filter
            Paint paint = new Paint();
            // Each channel is multiplied by 0xAA/0xFF, so 255 becomes 170, which darkens the
            // image; the add value raises blue by one.
            ColorFilter filter = new LightingColorFilter(0xAAAAAA , 0x00000001);
            paint.setColorFilter(filter);
            Canvas canvas = new Canvas(blurredBitmap);
            canvas.drawBitmap(blurredBitmap, 0, 0, paint);

            bitmap.recycle();
            bitmap = blurredBitmap;

        }
        rs.destroy();
        return bitmap;
    }

    @Override
    public String key() {
        // A constant key gives every BlurTransform result the same cache identity in Picasso.
        return "blur";
    }
}
