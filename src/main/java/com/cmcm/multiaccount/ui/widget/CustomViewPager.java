/*
 * A ViewPager that reports a leftward swipe on its last page to an OnSwipeOutListener, while still
 * handing every touch to the normal paging logic.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    OnSwipeOutListener mListener;
    /**
     * X of the press that began the current gesture on the last page; reset to 0 on other pages or
     * after a release that does not move left.
     */
    float mStartDragX;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Needs an adapter; the page index is checked on each event, so only events that arrive
        // while the last page is current are tracked.
        if (getCurrentItem() == getAdapter().getCount() - 1) {
            final int action = event.getAction();
            final float x = event.getX();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mStartDragX = x;
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_UP:
                    // Any release left of the press point counts, with no minimum distance; a
                    // listener must have been set, since it is called unguarded.
                    if (x < mStartDragX) {
                        mListener.onSwipeOut();
                    } else {
                        mStartDragX = 0;
                    }
                    break;
            }
        } else {
            mStartDragX = 0;
        }

        // Every event is passed on, so paging works as usual and the swipe-out check only observes
        // it.
        return super.onTouchEvent(event);
    }

    public interface OnSwipeOutListener {
        public void onSwipeOut();
    }
}
