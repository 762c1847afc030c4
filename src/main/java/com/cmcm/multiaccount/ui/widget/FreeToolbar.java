package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.utils.DisplayUtils;

import mobi.multiaccount.app.R;

/**
 * Toolbar with a navigation button and a title on the left; the views declared inside it in a
 * layout (such as its overflow menu button) sit over it.
 */
public class FreeToolbar extends FrameLayout {

    private final TextView navigationView;
    private final TextView titleView;

    public FreeToolbar(Context context) {
        this(context, null);
    }

    public FreeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar is added here, before a layout adds its own children, so those children draw
        // over the bar.
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Twelve dp on each side of both texts, converted for this screen.
        int padding = DisplayUtils.dpToPx(context, 12.0F);
        navigationView = new TextView(context);
        navigationView.setText(R.string.back);
        navigationView.setTextColor(Color.WHITE);
        navigationView.setPadding(padding, 0, padding, 0);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setPadding(padding, 0, padding, 0);
        bar.addView(navigationView);
        bar.addView(titleView);
        // Fills the height so the texts are centred vertically on the toolbar, but only as wide as
        // the texts.
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setNavigationEnabled(boolean enabled) {
        // GONE rather than INVISIBLE, so the title moves left into the button's space.
        navigationView.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * How far the overflow menu's right edge sits inside the menu button's right edge.
     */
    public float getOverflowMenuOffsetX() {
        // Converted from dp on each call, so it follows the screen density.
        return DisplayUtils.dpToPx(getContext(), 3.0F);
    }

    /**
     * How far the overflow menu moves down from the menu button's bottom edge (up when negative).
     */
    public float getOverflowMenuOffsetY() {
        return DisplayUtils.dpToPx(getContext(), -10.0F);
    }
}
