/*
 * Lays out a message bubble holding one MessagingTextView and one other child. The other child
 * goes beside a single text line when both fit, into the free space after the last line of
 * multi-line text when it fits there, and below the text otherwise. onMeasure computes the bubble
 * size from the children's measured sizes and the text's line layout. onLayout then places each
 * child independently by its gravity inside the padded area, so the final placement depends on the
 * gravities set in the layout. The nested LayoutParams carries that gravity.
 */
package com.obnezo.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnezo.app.util.MessagingTextView;

public class ChatTextLayout extends ViewGroup {
	private static final String TAG = "app_ChatTextLayout";
	private final Rect containerRect = new Rect();
	private final Rect childRect = new Rect();
	
	public ChatTextLayout(Context context) {
		super(context);
	}
	
	public ChatTextLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChatTextLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		int maxHeight = 0;
		int maxWidth = 0;
		int childState = 0;
		int textWidth = 0;
		int textHeight = 0;
		int linkWidth = 0;
		int linkHeight = 0;
		int lines = 0;
		int lastlineWidth = 0;
		
		int paddingHor = getPaddingLeft() + getPaddingRight();
		int paddingVer = getPaddingTop() + getPaddingBottom();
		// Width available for content, used to decide whether the text and the other child fit on
		// one row.
		int maxTextWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHor;
		
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChildWithMargins(child, widthMeasureSpec, paddingHor,
						heightMeasureSpec, paddingVer);
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (child instanceof MessagingTextView) {
					Layout layout = ((TextView) child).getLayout();
					lines = layout.getLineCount();
					// Width of the last text line, rounded up, used to test whether the other
					// child fits in the space after it.
					lastlineWidth = lines > 0 ? (int)FloatMath.ceil(layout.getLineWidth(lines - 1)) : 0;
					textWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
					textHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
				} else {
					linkWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
					linkHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
				}
				childState = combineMeasuredStates(childState, child.getMeasuredState());
			}
		}

		// lines stays 0 when there is no visible text child, so only the other child's size is
		// used.
		switch (lines) {
			case 0: // no text
				maxWidth = linkWidth;
				maxHeight = linkHeight;
				break;
			case 1: // single text line
				// Example: with 400 available, text 250 and other child 120 fit side by side as
				// 370 wide, as tall as the taller one. With an other child of 160 they stack, 250
				// wide.
				if (textWidth + linkWidth <= maxTextWidth) {
					maxWidth = textWidth + linkWidth;
					maxHeight = Math.max(textHeight, linkHeight);
					break;
				}
				// does not fit next to each other: put the other child below the text
				maxWidth = textWidth;
				maxHeight = textHeight + linkHeight;
				break;
			default: // multiline
				maxWidth = textWidth;
				// Example: text 300 wide whose last line is 180 leaves 120. A 100-wide child fits
				// there, so the height stays the text height, while a 130-wide child adds its
				// height below.
				if (textWidth - lastlineWidth > linkWidth) {
					maxHeight = textHeight;
				} else {
					maxHeight = textHeight + linkHeight;
				}
				break;
		}

		maxWidth = Math.max(maxWidth + paddingHor, getSuggestedMinimumWidth());
		maxHeight = Math.max(maxHeight + paddingVer, getSuggestedMinimumHeight());
		// The combined child state is shifted into the height bits for the height call, so
		// too-small flags land in the right half.
		setMeasuredDimension(
				resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
				resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		final int parentLeft = getPaddingLeft();
		final int parentRight = r - l - getPaddingRight();
		final int parentTop = getPaddingTop();
		final int parentBottom = b - t - getPaddingBottom();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				final int width = child.getMeasuredWidth();
				final int height = child.getMeasuredHeight();
				containerRect.left = parentLeft + lp.leftMargin;
				containerRect.right = parentRight - lp.rightMargin;
				containerRect.top = parentTop + lp.topMargin;
				containerRect.bottom = parentBottom - lp.bottomMargin;
				// Each child is positioned by its gravity within the area left after padding and
				// margins, independently of the others.
				Gravity.apply(lp.gravity, width, height, containerRect, childRect);
				child.layout(childRect.left, childRect.top,
						childRect.right, childRect.bottom);
			}
		}
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * Gravity defaults to top-start and is read from android:layout_gravity. The copy constructor
	 * from generic params keeps that default.
	 */
	public static class LayoutParams extends MarginLayoutParams {
        /**
         * Value for gravity used to specify the gravity.
         */
		public int gravity = Gravity.TOP | Gravity.START;
		
		public LayoutParams(int w, int h) {
			super(w, h);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ChatTextLayout);
			gravity = a.getInt(R.styleable.ChatTextLayout_android_layout_gravity, gravity);
			a.recycle();
		}

		public LayoutParams(android.view.ViewGroup.LayoutParams source) {
			super(source);
		}
		
	}
	
}
