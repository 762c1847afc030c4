/*
 * Wraps an inflated dialog layout in a FullWidthDialog and caches its title, text content, buttons
 * and content containers by id. createFromLayout is the way to get a usable instance, since the
 * public constructor leaves every cached view null. Each setter does nothing when its view is
 * absent, so a layout without some of those ids still works with the setters that remain.
 */
package com.cmcm.multiaccount.ui.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.multiaccount.app.R;

public class CommonDialog extends FullWidthDialog {

    private LinearLayout titleLayout;
    private TextView titleView;
    private TextView contentView;
    private TextView leftButton;
    private TextView rightButton;

    private LinearLayout contentLayout;
    private LinearLayout customContentLayout;

    public CommonDialog(final Context context, final int themeResId, final View aContentView) {
        super(context, themeResId, aContentView);
    }

    /**
     * Uses the default common-dialog layout; createFromLayout accepts any layout carrying the same
     * ids.
     */
    public static CommonDialog newCommonDialog(final Context context) {
        return CommonDialog.createFromLayout(context, R.layout.dialog_common);
    }

    /**
     * Create a instance of CommonDialog.
     * @param context a context
     * @param layoutResId a layout resource id
     * @return a CommonDialog
     */
    public static CommonDialog createFromLayout(final Context context, final int layoutResId) {
        // Inflated with no parent, so the layout's root layout_ attributes are not applied;
        // missing ids leave their field null, while a view of the wrong type would throw
        // ClassCastException at the cast.
        View contentView = LayoutInflater.from(context).inflate(layoutResId, null);
        CommonDialog dialog = new CommonDialog(context, R.style.AppCloneDialog, contentView);
        dialog.titleLayout = (LinearLayout) contentView.findViewById(R.id.title_layout);
        dialog.titleView = (TextView) contentView.findViewById(R.id.title);
        dialog.contentView = (TextView) contentView.findViewById(R.id.content);
        dialog.leftButton = (TextView) contentView.findViewById(R.id.common_dialog_left_button);
        dialog.rightButton = (TextView) contentView.findViewById(R.id.common_dialog_right_button);
        dialog.contentLayout = (LinearLayout) contentView.findViewById(R.id.content_layout);
        dialog.customContentLayout = (LinearLayout) contentView.findViewById(R.id.custom_content_layout);

        return dialog;
    }

    public void setTitleText(final int titleId) {
        if (titleView != null) {
            titleView.setText(titleId);
        }
    }

    public void setTitleText(final String titleText) {
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Shows the custom container and hides the text content; each call adds another child, and
     * views from earlier calls remain.
     */
    public void setCustomContent(final View customView) {
        if (customContentLayout != null) {
            customContentLayout.setVisibility(View.VISIBLE);
            customContentLayout.addView(customView);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
    }

    public void setRightButtonText(final int stringId) {
        if (rightButton != null) {
            rightButton.setText(stringId);
        }
    }

    /**
     * INVISIBLE keeps the button's space, so the right button does not move.
     */
    public void hideLeftButton() {
        if (leftButton != null) {
            leftButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setRightButtonListener(final View.OnClickListener listener) {
        if (rightButton != null) {
            rightButton.setOnClickListener(listener);
        }
    }
}
