/*
 * A Builder collects the anchor, text, placement and listeners, and build wraps it in a
 * TutorialGuides that keeps the Builder itself. Its fields are read only when show runs, so setter
 * calls made after build still take effect. show assembles the bubble with an optional arrow on
 * the side facing the anchor, measures it, and places a PopupWindow centred over the anchor.
 * Closing it, by a tap or by dismiss, restores the anchor's scale and then calls the dismiss
 * listener before the shown listener.
 */
package com.cmcm.multiaccount.ui.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.ViewUtils;

/**
 * A tooltip pointing at an anchor: a text bubble (or a layout of its own) above or below the
 * anchor, with an arrow toward it. A tap on the bubble closes it, and with dismissOnTouch so does a
 * tap anywhere else. Closing it tells both listeners: the guide has been seen, the next may follow.
 */
public class TutorialGuides {

    public interface OnDismissListener {
        void onDismiss(TutorialGuides guides);
    }

    public interface OnGuideShownListener {
        void onGuideShown(TutorialGuides guides);
    }

    private static final int BUBBLE_COLOR = Color.parseColor("#00AAB8");

    /**
     * The builder itself, not a copy: show reads its current values each time.
     */
    private final Builder builder;
    /**
     * Null until show, which replaces it with a new window on each call.
     */
    private PopupWindow popup;

    private TutorialGuides(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        final Builder b = builder;
        LinearLayout bubble = new LinearLayout(b.activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setGravity(Gravity.CENTER_HORIZONTAL);
        View content;
        // customLayout 0 means none, since 0 is never a valid resource id.
        if (b.customLayout != 0) {
            // Inflated against the bubble for its layout params but not attached; it is added
            // below, after any arrow that goes first.
            content = LayoutInflater.from(b.activity).inflate(b.customLayout, bubble, false);
            if (b.textViewId != -1) {
                ((TextView) content.findViewById(b.textViewId)).setText(b.text);
            }
        } else {
            TextView text = new TextView(b.activity);
            int padding = DisplayUtils.dpToPx(b.activity, 10.0F);
            text.setPadding(padding, padding, padding, padding);
            text.setBackgroundColor(BUBBLE_COLOR);
            text.setTextColor(Color.WHITE);
            text.setText(b.text);
            // maxWidth is taken in pixels, unlike offsetY, which is in dp; 0 or less leaves the
            // width free.
            if (b.maxWidth > 0) {
                text.setMaxWidth((int) b.maxWidth);
            }
            content = text;
        }
        // Any gravity other than TOP places the guide below; the arrow always sits on the side
        // facing the anchor, first when below and last when above.
        boolean above = b.gravity == Gravity.TOP;
        if (b.showArrow && !above) {
            bubble.addView(arrow(b, "\u25B2"));
        }
        bubble.addView(content);
        if (b.showArrow && above) {
            bubble.addView(arrow(b, "\u25BC"));
        }
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Not focusable, so the activity keeps input focus while the guide is shown.
        popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        if (b.dismissOnTouch) {
            // The background is what lets an outside touch dismiss the window; without
            // dismissOnTouch only a tap on the bubble closes it.
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
        }
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the enlargement from show, so the anchor returns to normal size however
                // the guide was closed.
                if (b.highlightAnchor) {
                    b.anchor.setScaleX(1.0F);
                    b.anchor.setScaleY(1.0F);
                }
                if (b.dismissListener != null) {
                    b.dismissListener.onDismiss(TutorialGuides.this);
                }
                // The shown listener runs at dismissal, after the dismiss listener, not when the
                // bubble appears.
                if (b.shownListener != null) {
                    b.shownListener.onGuideShown(TutorialGuides.this);
                }
            }
        });

        // Explicit bounds win; otherwise the anchor's window bounds are used, read before the
        // enlargement below, so placement uses the normal size.
        RectF rect = b.anchorRect != null ? b.anchorRect : ViewUtils.getWindowBounds(b.anchor);
        // Measured at natural size, within any maxWidth cap, because the popup is not laid out yet
        // and its size is needed for centring.
        bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Centred over the anchor but clamped at the left edge: an anchor centre of 100 with a 300
        // px bubble gives 100 - 150 = -50, so 0; the right edge is not clamped.
        int x = Math.max(0, (int) (rect.centerX() - bubble.getMeasuredWidth() / 2.0F));
        // Above, the bubble's bottom meets the anchor's top; below, its top meets the anchor's
        // bottom; then offsetY, converted from dp to pixels, is added.
        int y = (int) (above ? rect.top - bubble.getMeasuredHeight() : rect.bottom)
                + DisplayUtils.dpToPx(b.activity, b.offsetY);
        if (b.highlightAnchor) {
            // Scales about the view's pivot: a 100 px tall anchor grows by 7.5 px on each side,
            // which can reach into a bubble placed against it.
            b.anchor.setScaleX(1.15F);
            b.anchor.setScaleY(1.15F);
        }
        // With NO_GRAVITY, x and y are offsets from the window's top-left corner, the same frame
        // as the bounds above.
        popup.showAtLocation(b.anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        // Does nothing before show; after it, closes the latest window, which fires the dismiss
        // listeners.
        if (popup != null) {
            popup.dismiss();
        }
    }

    private static TextView arrow(Builder b, String shape) {
        TextView arrow = new TextView(b.activity);
        arrow.setText(shape);
        arrow.setTextColor(BUBBLE_COLOR);
        arrow.setIncludeFontPadding(false);
        return arrow;
    }

    public static class Builder {
        /**
         * Needed to inflate views and to convert dp.
         */
        private final Activity activity;
        /**
         * Must be set before show: the window is shown on it, and with setAnchorView alone its
         * bounds are read.
         */
        private View anchor;
        private RectF anchorRect;
        private String text;
        private int gravity = Gravity.BOTTOM;
        private boolean highlightAnchor;
        private boolean showArrow = true;
        private int customLayout;
        /**
         * -1 means the custom layout has no text view to fill.
         */
        private int textViewId = -1;
        private float offsetY;
        private float maxWidth;
        private boolean dismissOnTouch;
        private OnDismissListener dismissListener;
        private OnGuideShownListener shownListener;
        /**
         * The guide made by the latest build, so Builder.dismiss can close it.
         */
        private TutorialGuides guides;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Points at the view where it is when the guide is shown.
         */
        public Builder setAnchorView(View anchor) {
            this.anchor = anchor;
            return this;
        }

        /**
         * Points at the given bounds (window coordinates) of the anchor.
         */
        public Builder setAnchor(View anchor, RectF bounds) {
            this.anchor = anchor;
            this.anchorRect = bounds;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Gravity.TOP puts the guide above the anchor, anything else below it.
         */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Enlarges the anchor while the guide is shown.
         */
        public Builder setHighlightAnchor(boolean highlight) {
            this.highlightAnchor = highlight;
            return this;
        }

        public Builder setShowArrow(boolean showArrow) {
            this.showArrow = showArrow;
            return this;
        }

        /**
         * Shows this layout instead of the text bubble; the text goes into its view textViewId,
         * or nowhere when that is -1.
         */
        public Builder setCustomView(int layoutId, int textViewId) {
            this.customLayout = layoutId;
            this.textViewId = textViewId;
            return this;
        }

        /**
         * Moves the guide down by this many dp (up when negative).
         */
        public Builder setOffsetY(float offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public Builder setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            this.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setListener(OnGuideShownListener listener) {
            this.shownListener = listener;
            return this;
        }

        public TutorialGuides build() {
            // Each call makes a new guide over this same builder; only the latest is remembered
            // here.
            guides = new TutorialGuides(this);
            return guides;
        }

        public void dismiss() {
            // Nothing to close before build.
            if (guides != null) {
                guides.dismiss();
            }
        }
    }
}
