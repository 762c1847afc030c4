/*
 * Holds the settings for a full-width overlay window anchored at the bottom-left of the screen for
 * a toast-like layout, and removes that window's view in dismiss. The handler runs on the
 * context's main looper, and dismissRunnable lets a timed callback end in dismiss.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import mobi.g86bfd.r04b033e.R;

public class BottomToast {
    private final int layoutId = R.layout.bottom_toast;
    private final int textId = R.id.bottom_toast_text;
    private Context context;
    private WindowManager windowManager;
    private Handler handler;
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private View toastView;
    private WindowManager.LayoutParams layoutParams;

    public BottomToast(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // Bound to the main looper, so dismissRunnable runs on the UI thread.
        this.handler = new Handler(context.getMainLooper());
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.layoutParams.format = PixelFormat.TRANSLUCENT;
        // TYPE_PHONE places the view in a system-level overlay window instead of an activity
        // window.
        this.layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        // Not touchable and not focusable, so touches and key input go to whatever lies beneath,
        // while the screen stays on as long as the window is shown.
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        this.layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        this.layoutParams.x = 0;
        this.layoutParams.y = 0;
    }

    public void dismiss() {
        // Removing any pending dismissRunnable first stops a queued timed call from running after
        // a manual dismiss.
        handler.removeCallbacks(dismissRunnable);
        // The view is removed only while it is still attached; the reference is cleared either
        // way, so a second call does nothing more.
        if (this.toastView != null && this.toastView.getParent() != null) {
            windowManager.removeView(this.toastView);
        }
        this.toastView = null;
    }
}
