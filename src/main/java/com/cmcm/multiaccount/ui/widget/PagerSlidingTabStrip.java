/*
 * setViewPager builds one equal-width text tab per adapter page and registers pageListener on the
 * pager. From then on pageListener drives both the tab text colours and the sliding indicator,
 * then passes each event on to the delegate. The indicator position lives in currentPosition and
 * currentOffset, which scroll events write and onDraw reads. Tab colours change only when a page
 * is selected.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.utils.DisplayUtils;

/**
 * A row of tabs, one per page of a ViewPager, with a line under the selected one. A tap selects
 * its page; the pager's page events are handed on to the listener set here.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    /**
     * An adapter that gives each page an icon, shown beside the page title.
     */
    public interface IconTabProvider {
        /**
         * Read once per page when the tabs are built; the icon is drawn left of the title with 6dp
         * between them.
         */
        int getPageIconResId(int position);
    }

    private static final int SELECTED_COLOR = Color.parseColor("#00AAB8");
    private static final int NORMAL_COLOR = Color.parseColor("#666666");

    private ViewPager pager;
    /**
     * The caller's listener, fed by pageListener, because the strip itself is the one registered
     * on the pager.
     */
    private ViewPager.OnPageChangeListener delegate;
    private int currentPosition;
    private float currentOffset;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this the indicator would never be drawn.
        setWillNotDraw(false);
        indicatorPaint.setColor(SELECTED_COLOR);
        indicatorHeight = DisplayUtils.dpToPx(context, 3.0F);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // pageListener is set by a field initializer, so it already exists here although it is
        // declared below.
        pager.addOnPageChangeListener(pageListener);
        removeAllViews();
        // The pager needs its adapter before this call: the tabs are built once from its count and
        // titles, and later adapter changes are not picked up.
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getPageTitle(i));
            if (adapter instanceof IconTabProvider) {
                tab.setCompoundDrawablesWithIntrinsicBounds(
                        ((IconTabProvider) adapter).getPageIconResId(i), 0, 0, 0);
                tab.setCompoundDrawablePadding(DisplayUtils.dpToPx(getContext(), 6.0F));
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the strip, which the
            // indicator maths in onDraw relies on.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
        }
        // Places the indicator and colours at the pager's current page before any scroll event
        // arrives.
        currentPosition = pager.getCurrentItem();
        updateTabColors(currentPosition);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    private void updateTabColors(int selected) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == selected ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(currentPosition);
        // No tab at that position, e.g. before setViewPager or with an empty adapter.
        if (tab == null) {
            return;
        }
        // Slides by the scroll fraction of one tab width: with 300 px tabs, position 1 and offset
        // 0.5, the line spans 450 to 750, halfway to tab 2.
        float left = tab.getLeft() + currentOffset * tab.getWidth();
        canvas.drawRect(left, getHeight() - indicatorHeight, left + tab.getWidth(), getHeight(),
                indicatorPaint);
    }

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the scroll, so the offset runs from 0 to 1
            // toward the next tab.
            currentPosition = position;
            currentOffset = positionOffset;
            invalidate();
            if (delegate != null) {
                delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Colours jump at selection, while the line follows the finger.
            updateTabColors(position);
            if (delegate != null) {
                delegate.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegate != null) {
                delegate.onPageScrollStateChanged(state);
            }
        }
    };
}
