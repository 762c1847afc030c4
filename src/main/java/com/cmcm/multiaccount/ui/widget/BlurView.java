/*
 * A LinearLayout that can paint a blurred background behind its children through a BlurBackground
 * delegate. setupBlur creates and configures the delegate, setBlurImage gives it an app icon and
 * releaseBlur frees it, while setDefaultLinearLayout switches between blurred and plain drawing.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cmcm.multiaccount.ui.widget.blur.BlurBackground;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;

public class BlurView extends LinearLayout {
    private static final boolean DEBUG = Logger.debugEnabled;

    /**
     * When true, onDraw skips the delegate and draws like a plain LinearLayout.
     */
    private boolean defaultLayout = false;

    /**
     * Created only in setupBlur; drawing with defaultLayout false, setBlurImage and releaseBlur
     * all need it to exist first.
     */
    BlurBackground blurDelegate;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!defaultLayout) {
            // Drawn before super.onDraw, so the blur sits beneath the layout's own drawing.
            blurDelegate.draw(canvas);
        }
        super.onDraw(canvas);
    }

    public void setupBlur() {
        blurDelegate = new BlurBackground(getContext(), this);
        blurDelegate.updateScreenSize();
        blurDelegate.setDialogMode(true, false);
    }

    public void setBlurImage(String pkgName){
        // Nothing changes when the package name is null or empty or no icon is found for it.
        if(!TextUtils.isEmpty(pkgName)&&SystemUtils.getAppIcon(pkgName)!=null){
            blurDelegate.setBackgroundImage(pkgName, SystemUtils.getAppIcon(pkgName));
        }
    }

    public void releaseBlur() {
        blurDelegate.release();
    }

    public void setDefaultLinearLayout(boolean defaultLayout) {
        this.defaultLayout = defaultLayout;
        invalidate();
    }
}
