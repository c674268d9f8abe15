/*
 * Draws an emoji drawable in text as a square of the given size, loading the drawable from
 * resources on first use.
 */
package com.obnezo.app.emojis;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.util.Log;

/**
 * Simple emoji span implementation
 *
 */
class EmojiSpan extends DynamicDrawableSpan {
    private final static String TAG = "app_EmojiSpan";

    private Context context;
    private Drawable drawable;
    private int resId;
    private float size;

    public EmojiSpan(Context context, int resId, float size) {
        this.context = context;
        this.resId = resId;
        this.size = size;
    }

    @Override
    public Drawable getDrawable() {
        // The drawable is cached after the first load; if loading throws, the error is logged,
        // null is returned and the next call tries again.
        if (drawable == null) {
            try {
                drawable = context.getResources().getDrawable(resId);
                drawable.setBounds(0, 0, (int)size, (int)size);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        return drawable;
    }
}
