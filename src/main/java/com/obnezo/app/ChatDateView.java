/*
 * Floating date label for a scrolling chat list. It slides in when the list moves past an item,
 * shows the day of the current position, and slides out one second after scrolling stops. A
 * four-value state field drives it: notifyScroll reacts according to the state, showDate and
 * hideDate start property animations, and one shared listener advances the state when an animation
 * starts and ends. The pending auto-hide runnable is cancelled before each new animation or
 * reschedule, so at most one is queued.
 */
package com.obnezo.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.obnezo.sdk.util.ValueUtils;

public class ChatDateView extends TextView {
	private static final String TAG = "app_ChatDateView";
	/**
	 * First visible list position seen while hidden, with -1 meaning none yet. The first scroll
	 * event therefore only records a baseline, and a later event at another position triggers the
	 * show.
	 */
	private int startListItem;
	
    private static final int STATE_GONE=0;
    private static final int STATE_VISIBLE=1;
    private static final int STATE_ANIMATE_SHOW=2;
    private static final int STATE_ANIMATE_HIDE=3;
    
    /**
     * Holds one of the STATE_ constants and starts at STATE_GONE, because an int field defaults to
     * zero.
     */
    private int state;
    private long currentDate;
    private Handler handler;
    Runnable closeTimer;
    private AnimatorListenerAdapter listener;

	public ChatDateView(Context context) {
		super(context);
		init();
	}
	
	public ChatDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChatDateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
    private void init() {
    	startListItem = -1;
		handler = new Handler();
		closeTimer = new Runnable() {
			@Override
			public void run() {
				if (state == STATE_VISIBLE) {
					hideDate();
				}
			}
		};
		// Shared by both animations. On start it moves GONE to ANIMATE_SHOW and VISIBLE to
		// ANIMATE_HIDE. On end, a finished show becomes VISIBLE and arms the one-second hide,
		// while a finished hide sets the view GONE and clears the baseline position.
		listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                switch (state) {
                    case STATE_GONE:
                        state = STATE_ANIMATE_SHOW;
                        break;
                    case STATE_VISIBLE:
                        state = STATE_ANIMATE_HIDE;
                        break;
                }
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                switch (state) {
                    case STATE_ANIMATE_SHOW:
                        scheduleHideDate();
                        state = STATE_VISIBLE;
                        break;
                    case STATE_ANIMATE_HIDE:
                        state = STATE_GONE;
                        setVisibility(View.GONE);
                        startListItem = -1;
                        break;
                }
            }
        };
    }
	
    private void hideDate() {
    	handler.removeCallbacks(closeTimer);
		ViewPropertyAnimator anim = animate();
		anim.cancel();
		anim.alpha(0);
		anim.translationY(0);
		anim.setListener(listener);
	}

	private void showDate() {
		handler.removeCallbacks(closeTimer);
		setVisibility(View.VISIBLE);
    	ViewPropertyAnimator anim = animate();
    	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
    	anim.cancel();
    	// Slides down by its own height plus its top margin; hideDate returns translationY to 0.
    	anim.translationY(getHeight() + params.topMargin);
		anim.alpha(1);
		anim.setListener(listener);
	}

	private void scheduleHideDate() {
		handler.removeCallbacks(closeTimer);
		handler.postDelayed(closeTimer, 1000);
	}
	
	// starts hiding the date if it is shown or being shown
	public void close() {
        switch (state) {
            case STATE_VISIBLE:
            case STATE_ANIMATE_SHOW:
		        hideDate();
                break;
        }
	}

	public void notifyScroll(long date, int firstVisibleItem, Resources res) {
		setVisibility(View.VISIBLE);
		switch (state) {
		    case STATE_GONE: {
		        // Example: positions 5 then 5 only record 5 as the baseline, and a following 6
		        // starts the show.
		        if (startListItem != -1 && startListItem != firstVisibleItem) {
		            showDate();
		            updateText(true, date, res);
		        }
		        startListItem = firstVisibleItem;
		        break;
		    }
		    
		    case STATE_VISIBLE:
		        scheduleHideDate();
		        updateText(false, date, res);
		        break;
		        
		    case STATE_ANIMATE_SHOW:
		        updateText(true, date, res);
		        break;
		        
		    case STATE_ANIMATE_HIDE:
		        showDate();
		        updateText(true, date, res);
		        break;
		}
	}

	private void updateText(boolean force, long date, Resources res) {
	    // Without force, the text changes only when the new date falls on another calendar day, so
	    // scrolling within one day leaves the text as it is.
	    if (force || (currentDate != date && !ValueUtils.isSameDay(currentDate, date))) {
	        currentDate = date;
	        setText(ConversationsFragment.getDateString(date, res, getContext(), false));
	    }
	}
	
}
