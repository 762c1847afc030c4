/*
 * An ImageView that can darken itself as press feedback by multiplying its drawable with a colour,
 * and remove that tint again. The colour comes from the feedback_color attribute, and AvatarView's
 * touch handling calls the two methods as a pair.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cmcm.multiaccount.R;

public class FeedbackImageView extends ImageView {

    /**
     * Default grey multiply tint, which darkens every channel; e.g. white pixels become 0x888888.
     * Replaced by the feedback_color attribute when set.
     */
    private int feedbackColor = 0xFF888888;

    public FeedbackImageView(Context context) {
        this(context, null);
    }

    public FeedbackImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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

    public void setColorFilter() {
        // The image drawable is tinted if there is one, otherwise the background; with neither,
        // nothing happens.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            // The filter stays on that drawable after this call returns.
            drawable.setColorFilter(feedbackColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    public void removeColorFilter() {
        // Finds the drawable the same way as setColorFilter; if the image was changed in between,
        // the new drawable is the one cleared.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            drawable.clearColorFilter();
        }
    }
}
