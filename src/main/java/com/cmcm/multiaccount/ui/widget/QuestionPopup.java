package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cmcm.multiaccount.utils.DisplayUtils;

import java.util.List;

/**
 * One list menu at a time, dropped below an anchor. Each row carries its item's id as its view id,
 * so one listener can tell the rows apart; the listeners close the menu with dismiss().
 */
public class QuestionPopup {

    /**
     * Static, so there is at most one menu, shared by every caller.
     */
    private static PopupWindow popup;

    public static class MenuItem {
        final int id;
        final String text;
        final View.OnClickListener listener;

        public MenuItem(int id, String text, View.OnClickListener listener) {
            this.id = id;
            this.text = text;
            this.listener = listener;
        }
    }

    public static void show(View anchor, List<MenuItem> items) {
        show(anchor, 0, items);
    }

    /**
     * Shows the items below the anchor, moved down by offsetY pixels (up when negative).
     */
    public static void show(View anchor, int offsetY, List<MenuItem> items) {
        // Closes any menu already open before building the new one.
        dismiss();
        Context context = anchor.getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 14.0F);
        for (MenuItem item : items) {
            TextView row = new TextView(context);
            // A shared listener can tell the rows apart by v.getId(), so the ids need to differ.
            row.setId(item.id);
            row.setText(item.text);
            row.setTextColor(Color.DKGRAY);
            row.setPadding(padding * 2, padding, padding * 2, padding);
            row.setOnClickListener(item.listener);
            list.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Focusable, so the menu takes key input, and the back key closes it.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The background also lets a touch outside the menu close it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        // offsetY is in pixels, not dp.
        popup.showAsDropDown(anchor, 0, offsetY);
    }

    /**
     * Does nothing when no menu is open.
     */
    public static void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
