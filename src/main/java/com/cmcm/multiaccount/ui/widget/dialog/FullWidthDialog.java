/*
 * A Dialog that sets its own content view and, on creation, stretches its window to the screen
 * width less a margin on each side. show is skipped unless forceShow is set or the host Activity
 * is not finishing, and show and dismiss swallow any exception so a stale window does not crash
 * the caller. A context that is not an Activity counts as not alive.
 */
package com.cmcm.multiaccount.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.ResourceHelper;

public class FullWidthDialog extends Dialog {

    private Window window = null;
    private View contentView = null;
    private boolean touchOutsideDisabled = false;

    private Context context = null;

    private boolean forceShow = false;

    /**
     * Constructor.
     * @param context a context
     * @param themeResId a res id of customized dialog style
     * @param aContentView a content view
     */
    public FullWidthDialog(final Context context, final int themeResId, final View aContentView) {
        super(context, themeResId);
        contentView = aContentView;
        window = getWindow();
        this.context = context;
    }

    /**
     * Set the window size.
     * @param width the width of the window
     * @param height the height of the window
     */
    public void setWindowSize(final int width, final int height) {
        // Width is always applied; a height of zero or less keeps the window's current height.
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = width;
        if (height > 0) {
            wl.height = height;
        }
        window.setAttributes(wl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);

        try {
            // Screen width minus twice 24 dp converted by DisplayUtils; any exception is swallowed
            // and the window keeps its theme size.
            setWindowSize(getScreenWidth(context) - 2 * DisplayUtils.dpToPx(ResourceHelper.getAppContext(), 24.0F), 0);
        } catch (Exception ex) {
            ;
        }

        // Unless touchOutsideDisabled is set, a tap outside the window cancels the dialog.
        if (!touchOutsideDisabled) {
            setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void show() {
        // Shows only when forced or when the host Activity is not finishing; an exception from the
        // platform show is ignored.
        if (this.forceShow || isHostAlive()) {
            try {
                super.show();
            } catch (Exception e) {
                ;
            }
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Only an Activity context can be alive; any other context, or null, gives false, so such a
     * dialog shows only when forceShow is set.
     */
    public boolean isHostAlive() {
        boolean isAlive = false;

        if (context != null) {
            if (context instanceof Activity) {
                isAlive = !((Activity) context).isFinishing();
            }
        }
        return isAlive;
    }

    /**
     * Width in pixels for the current orientation, read from the context's resources.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return metric.widthPixels;
    }
}
