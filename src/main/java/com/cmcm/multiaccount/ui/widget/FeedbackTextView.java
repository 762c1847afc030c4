/*
 * A TextView that shows a translucent background colour while pressed and performs a click on
 * release. The colour comes from the feedback_color attribute.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cmcm.multiaccount.R;

public class FeedbackTextView extends TextView {

    /**
     * Low-alpha black by default, so the text stays readable under the press tint.
     */
    private int feedbackColor = 0x33000000;

    public FeedbackTextView(Context context) {
        this(context, null);
    }

    public FeedbackTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
                // Overwrites any background from XML; it is not restored later, only set to
                // transparent.
                this.setBackgroundColor(feedbackColor);
                break;
            case MotionEvent.ACTION_UP:
                this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                // Clicks on every release wherever the finger ended, while cancel clears the tint
                // without clicking.
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                break;
        }
        // Consuming every event, down included, keeps the rest of the gesture coming here, so the
        // base TextView handling is bypassed.
        return true;
    }
}
