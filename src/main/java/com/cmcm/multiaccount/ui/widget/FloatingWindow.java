/*
 * Shows a caller-supplied view as a separate overlay window through WindowManager, by default full
 * screen, centred and held in portrait. The constructor builds the layout params, and setView or
 * setViewDraggable must then set rootView before show or hide can add or remove it. For a
 * draggable view, a touch listener moves the window with the finger and uses a 500 ms timer and a
 * 10-pixel slop to tell taps, long presses and drags apart. Releasing the back key is reported to
 * the back listener.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;

public class FloatingWindow {

    private static final boolean DEBUG = Logger.debugEnabled;

    protected Context context;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    protected View rootView;
    protected boolean draggable;
    protected boolean showing = false;

    protected OnWindowClickListener clickListener;
    protected OnLongPressListener longPressListener;
    protected OnBackListener backListener;

    private float touchOffsetX, touchOffsetY;
    private float currentRawX, currentRawY;
    private float downRawX, downRawY;
    private boolean moved;
    private boolean longPressed;
    private final int longPressTimeout = 500;
    private final int touchSlop = 10;
    private Handler handler = new Handler();
    /**
     * Sets longPressed before calling the listener, so the ACTION_UP that ends this gesture does
     * not also report a click.
     */
    private Runnable longPressRunnable = new Runnable() {

        @Override
        public void run() {
            longPressed = true;
            if (longPressListener != null)
                longPressListener.onLongPress(context);
        }
    };

    public FloatingWindow(Context context) {
        this.context = context;
        // The system service is looked up on the application context, while the context passed in
        // is the one handed to the click and long-press listeners.
        windowManager = (WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();

        // Above SDK 22 the type is always TYPE_TOAST; below that, TYPE_PHONE is used before KitKat
        // or on any Samsung device. For example, SDK 21 on a Samsung device gets TYPE_PHONE.
        if (Build.VERSION.SDK_INT > 22) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && !SystemUtils.isSamsung()) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        }

        layoutParams.format = PixelFormat.RGBA_8888;

        // FLAG_NOT_FOCUSABLE is not set, so the window can take key focus, which the back-key
        // listener depends on. FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the
        // windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (Build.VERSION.SDK_INT >= 19) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        layoutParams.gravity = Gravity.CENTER;
        // If the constant cannot be resolved at run time, the raw value 1 is used, which is the
        // value of SCREEN_ORIENTATION_PORTRAIT.
        try {
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } catch (NoSuchFieldError e) {
            layoutParams.screenOrientation = 1;
        }
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    public void setView(View view) {
        setViewDraggable(view, false);
    }

    public void setViewDraggable(View view, boolean draggable) {
        rootView = view;
        this.draggable = draggable;
        initViewRoot();
        // Without focus in touch mode the view would not receive key events, so the BACK handler
        // below would never run.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Acting only on ACTION_UP fires the listener once per press. Returning
                        // false still lets the event reach default handling.
                        if (backListener != null && event.getAction() == KeyEvent.ACTION_UP)
                            backListener.onBack();
                        break;
                }
                return false;
            }
        });
    }

    private void initViewRoot() {
        // A zero size means the window should wrap the view's measured size.
        if (layoutParams.width == 0
                || layoutParams.height == 0) {
            rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            layoutParams.width = rootView.getMeasuredWidth();
            layoutParams.height = rootView.getMeasuredHeight();
        }

        if (DEBUG) {
            Log.d("FloatingWindow", "initViewRoot: width " + layoutParams.width + ", height " + layoutParams.height);
        }

        if (draggable) {
            // Top-left gravity makes x and y offsets from the screen corner, which matches the raw
            // coordinates updatePosition computes. Under CENTER gravity they would be offsets from
            // the centre.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            rootView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Subtracting the visible frame's top moves raw Y into the window's coordinate
                    // space. For example, with top 48, rawY 300 and an in-view y of 20, the
                    // window's y becomes 300 - 48 - 20 = 232.
                    int top = getVisibleTop();
                    currentRawX = event.getRawX();
                    currentRawY = event.getRawY() - top;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Keeping the touch point inside the view keeps the window anchored
                            // under the finger while it is dragged.
                            touchOffsetX = event.getX();
                            touchOffsetY = event.getY();
                            downRawX = event.getRawX();
                            downRawY = event.getRawY() - top;
                            moved = false;
                            longPressed = false;
                            handler.postDelayed(longPressRunnable, longPressTimeout);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            updatePosition();
                            // A drag begins once either axis strays more than 10 px from the down
                            // point. For example, going from (100,200) to (105,212) gives dy 12,
                            // which cancels the pending long press.
                            if (!moved
                                    && (Math.abs(downRawX - currentRawX) > touchSlop || Math.abs(downRawY - currentRawY) > touchSlop)) {
                                moved = true;
                                handler.removeCallbacks(longPressRunnable);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!moved && !longPressed) {
                                handler.removeCallbacks(longPressRunnable);
                                // A click needs both deltas strictly under 10, so a release
                                // exactly 10 px away is not reported.
                                if (Math.abs(downRawX - currentRawX) < touchSlop && Math.abs(downRawY - currentRawY) < touchSlop
                                        && clickListener != null)
                                    clickListener.onWindowClick(context, layoutParams.x, layoutParams.y, layoutParams.width, layoutParams.height);
                            }
                            break;
                    }
                    // Returning false also hands every event to the view's own onTouchEvent.
                    return false;
                }

                private void updatePosition() {
                    layoutParams.x = (int) (currentRawX - touchOffsetX);
                    layoutParams.y = (int) (currentRawY - touchOffsetY);
                    windowManager.updateViewLayout(rootView, layoutParams);
                }

                private int getVisibleTop() {
                    Rect rect = new Rect();
                    rootView.getWindowVisibleDisplayFrame(rect);
                    return rect.top;
                }
            });
        }
    }

    public void show() {
        // rootView must already be set, and showing records whether it is currently attached.
        windowManager.addView(rootView, layoutParams);
        showing = true;
    }

    public void hide() {
        windowManager.removeView(rootView);
        showing = false;
    }

    public void setOnBackListener(OnBackListener backListener) {
        this.backListener = backListener;
    }

    public interface OnWindowClickListener {
        void onWindowClick(Context context, int left, int top, int width, int height);
    }

    public interface OnLongPressListener {
        void onLongPress(Context context);
    }

    public interface OnBackListener {
        void onBack();
    }
}
