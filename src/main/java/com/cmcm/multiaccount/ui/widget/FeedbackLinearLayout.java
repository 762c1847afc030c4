/*
 * A LinearLayout that shows a translucent background colour while pressed and performs a click on
 * release. The colour comes from the feedback_color attribute.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.cmcm.multiaccount.R;

public class FeedbackLinearLayout extends LinearLayout {

    /**
     * Low-alpha black, so content beneath shows through the press tint.
     */
    private int feedbackColor = 0x33000000;

    public FeedbackLinearLayout(Context context) {
        this(context, null);
    }

    public FeedbackLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.FeedbackShader, defStyleAttr, 0);
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.FeedbackShader_feedback_color:
                    feedbackColor = typedArray.getColor(attr, feedbackColor);
                    break;
            }
        }
        typedArray.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Replaces any background set in XML; release and cancel make it transparent
                // rather than restoring the old one.
                this.setBackgroundColor(feedbackColor);
                break;
            case MotionEvent.ACTION_UP:
                this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                // Clicks on every release, even after the finger moved off the view, while cancel
                // clears the tint without clicking.
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                break;
        }
        // Consuming every event, the down included, keeps the rest of the gesture arriving here
        // when the children do not take it.
        return true;
    }
}
