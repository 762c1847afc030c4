package com.cmcm.multiaccount.ui.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Drop-down menu over a toolbar: each child of the menu view is an item, reported by its view (and
 * so its id) to the listener; a tap on an item or outside the menu closes it.
 */
public class ToolbarMenuPopup extends PopupWindow implements View.OnClickListener {

    public interface OnMenuItemClickListener {
        void onMenuItemClicked(View item);
    }

    private OnMenuItemClickListener listener;

    public ToolbarMenuPopup(ViewGroup menuView) {
        // Focusable, so the popup takes key input, and the back key closes it.
        super(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is what lets an outside touch dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        // Only direct children become items. A view nested inside a child reports nothing by
        // itself.
        for (int i = 0; i < menuView.getChildCount(); i++) {
            menuView.getChildAt(i).setOnClickListener(this);
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the menu below the anchor, moved by x and y pixels.
     */
    public void showAt(View anchor, int x, int y) {
        showAsDropDown(anchor, x, y);
    }

    @Override
    public void onClick(View item) {
        // Closes before reporting, so the menu is already gone when the listener runs.
        dismiss();
        if (listener != null) {
            listener.onMenuItemClicked(item);
        }
    }
}
