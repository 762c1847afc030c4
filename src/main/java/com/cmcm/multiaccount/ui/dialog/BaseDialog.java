/*
 * Base for floating dialogs that are added straight to the WindowManager instead of through an
 * Activity. The constructor builds one set of window layout parameters, and every show reuses it.
 * Subclasses supply the content through the createView, applyArguments and destroyView hooks. show
 * and dismiss never touch the window directly: they post to the supplied Handler. As a result, the
 * create, fill and add sequence and the remove and destroy sequence both run on that Handler's
 * thread. The showing flag makes a second show or dismiss in the same state do nothing.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.cmcm.multiaccount.utils.SystemUtils;

import mobi.multiaccount.app.R;

public abstract class BaseDialog {
    protected WindowManager windowManager = null;
    protected WindowManager.LayoutParams layoutParams = null;
    protected View view = null;
    protected Context context = null;
    protected Handler handler = null;
    /**
     * Set only inside addView and removeView on the Handler's thread. It is true from a successful
     * addView until the next removeView.
     */
    private boolean showing = false;

    @SuppressWarnings("deprecation")
    public BaseDialog(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.layoutParams = new WindowManager.LayoutParams();

        windowManager = (WindowManager) this.context.getSystemService("window");

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // API 23 and later use TYPE_TOAST. API 19 to 22 use TYPE_PHONE on Samsung devices and
        // TYPE_TOAST elsewhere. Older releases use TYPE_PHONE. For example, API 21 on a Samsung
        // device yields TYPE_PHONE, and API 21 on another device yields TYPE_TOAST.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (SystemUtils.isSamsung()) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layoutParams.gravity = Gravity.START | Gravity.TOP;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // The gravity that ends up in the params is CENTER. The window is therefore centred, and
        // the screen behind it is dimmed with a factor of 0.7.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.dimAmount = (float) 0.7;
        layoutParams.windowAnimations = R.style.DialogWindowStyle;
        layoutParams.screenOrientation = Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Hook run first in show. A subclass must set view here, otherwise addView finds it null and
     * nothing is added.
     */
    protected void createView() {
    }

    protected void destroyView() {
    }

    protected void applyArguments(Bundle arguments) {
    }

    protected void onVisibilityChanged() {
    }

    /**
     * Removes the window and lets the subclass release its view. It clears showing before the
     * callback, so onVisibilityChanged sees the dismissed state. Returns false when nothing was
     * showing.
     */
    private boolean removeView() {
        boolean result = false;
        if (showing) {
            windowManager.removeView(view);
            destroyView();
            showing = false;
            onVisibilityChanged();
            result = true;
        }
        return result;
    }

    private boolean addView() {
        boolean result = false;
        // showing is set before the callback so that onVisibilityChanged sees isShowing() as true.
        if (!showing && view != null) {
            windowManager.addView(view, layoutParams);
            showing = true;
            onVisibilityChanged();
            result = true;
        }
        return result;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(final Bundle arguments) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If createView, applyArguments or addView throws, the exception is only printed
                // and the dialog stays hidden.
                if (!showing && windowManager != null && layoutParams != null) {
                    try {
                        createView();
                        applyArguments(arguments);
                        addView();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showing && view != null && windowManager != null) {
                    try {
                        removeView();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }
}
