/*
 * Grid cell that inflates one of two item layouts into itself, chosen by an app-type string; the
 * constructors without that string use the general layout. It acts as a DragSource whose
 * isDragging is always true, and a completed drop is only logged.
 */
package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cmcm.multiaccount.utils.Logger;

import mobi.multiaccount.app.R;

public class AppCell extends LinearLayout implements DragSource {

    private static final String TAG = Logger.classTag(AppCell.class);

    public AppCell(Context context) {
        super(context);
        inflateContent(context, "tag_general_app");
    }

    public AppCell(Context context, String appType) {
        super(context);
        inflateContent(context, appType);
    }

    public AppCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateContent(context, "tag_general_app");
    }

    public AppCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateContent(context, "tag_general_app");
    }

    /**
     * Any value other than "tag_general_app", null included, selects the private-app layout;
     * equals is called on the literal, so null does not throw.
     */
    public void inflateContent(Context context, String appType) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if ("tag_general_app".equals(appType)) {
            inflater.inflate(R.layout.item_grid_app, this, true);
        } else {
            inflater.inflate(R.layout.item_grid_private_app, this, true);
        }
    }

    @Override
    public boolean isDragging() {
        return true;
    }

    @Override
    public void onDropCompleted(View target, boolean deleteSuccess) {
        Logger.debug(TAG, "onDropCompleted, success=" + deleteSuccess);
    }

    public void setDragController(DragController dragger) {

    }
}
