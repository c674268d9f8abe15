package com.obnezo.app.util;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text of a chat bubble. A text that wraps is as wide as its widest line, not as wide as the space
 * it was given, so the bubble fits its text.
 */
public class MessagingTextView extends TextView {

    public MessagingTextView(Context context) {
        super(context);
    }

    public MessagingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessagingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();
        if (layout != null && layout.getLineCount() > 1
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            float max = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                max = Math.max(max, layout.getLineWidth(i));
            }
            int width = (int) Math.ceil(max) + getCompoundPaddingLeft() + getCompoundPaddingRight();
            if (width < getMeasuredWidth()) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        }
    }
}
