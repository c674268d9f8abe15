package com.obnezo.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnezo.app.R;

/**
 * Tab strip for a ViewPager: one tab a page, showing the page icon when the adapter is a
 * TabIconProvider and the page title otherwise, with a bar under the selected tab that follows
 * the pager while it scrolls. Tapping a tab selects its page.
 */
public class TabSliderBar extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private int position;
    private float offset;

    public TabSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorPaint.setColor(getResources().getColor(R.color.app_tab_indicator));
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        pager.addOnPageChangeListener(this);
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
            View tab;
            if (adapter instanceof TabIconProvider) {
                ImageButton ib = new ImageButton(getContext());
                ib.setImageResource(((TabIconProvider) adapter).getPageIconResId(i));
                ib.setBackgroundColor(0);
                tab = ib;
            } else {
                TextView tv = new TextView(getContext());
                tv.setText(adapter.getPageTitle(i));
                tv.setGravity(Gravity.CENTER);
                tab = tv;
            }
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        position = pager.getCurrentItem();
        offset = 0;
        updateSelection();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.offset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
        this.offset = 0;
        updateSelection();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getChildCount() == 0) {
            return;
        }
        View tab = getChildAt(position);
        float left = tab.getLeft();
        float right = tab.getRight();
        // While scrolling, the bar moves between the current tab and the next one.
        if (offset > 0 && position + 1 < getChildCount()) {
            View next = getChildAt(position + 1);
            left += (next.getLeft() - left) * offset;
            right += (next.getRight() - right) * offset;
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
