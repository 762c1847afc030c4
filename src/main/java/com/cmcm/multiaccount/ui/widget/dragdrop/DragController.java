/*
 * Snapshots the view into a DragView on the DragLayer and hides the original, then moves that
 * picture on each move event and follows which target lies under the finger. onInterceptTouchEvent
 * records where the finger pressed, and startDrag uses that point to keep the finger on the same
 * spot of the picture. The fields shared between calls hold one drag's state from startDrag to
 * endDrag. setDragLayer must come before startDrag, and the targets must be added before the
 * finger reaches them.
 */
package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.model.PackageItem;

import java.util.ArrayList;

/**
 * Runs a drag on the DragLayer: from startDrag the picture of the dragged view follows the
 * finger, the drop targets under it are told of enter, over and exit, and the release drops it on
 * the target under the finger. HomeActivity's drag handler hears of the start and of the end, with
 * the package, whether a target took the drop and which action that target stands for.
 */
public class DragController {

    public static final int DEFAULT_DRAG_ACTION = 0;

    /**
     * onDragStart gets the dragAction passed to startDrag; onDragEnd comes after the drop and
     * before the handler message.
     */
    public interface DragListener {
        void onDragStart(DragSource source, Object info, int dragAction);

        void onDragEnd();
    }

    private final Context activity;
    private DragLayer dragLayer;
    /**
     * The same object as dragLayer once setDragLayer runs; both uses check it for null.
     */
    private DragListener listener;
    /**
     * findDropTarget returns the first hit in the order added, so where targets overlap the one
     * added first wins.
     */
    private final ArrayList<DropTarget> dropTargets = new ArrayList<DropTarget>();

    private boolean dragging;
    private DragSource dragSource;
    private Object dragInfo;
    private DragView dragView;
    /**
     * The target under the finger at the last move; it decides between enter/exit and over, and
     * startDrag resets it for each drag.
     */
    private DropTarget lastTarget;
    /**
     * The last ACTION_DOWN point seen by onInterceptTouchEvent; startDrag compares it with the
     * view's position relative to the DragLayer.
     */
    private float downX, downY;
    /**
     * The finger's point within the picture: the picture's top-left is always the finger minus
     * these, and every target call receives them.
     */
    private int offsetX, offsetY;

    public DragController(Context activity) {
        this.activity = activity;
    }

    public Context getActivity() {
        return activity;
    }

    /**
     * The layer carries the dragged picture and hears of each drag's start and end.
     */
    public void setDragLayer(DragLayer layer) {
        dragLayer = layer;
        // Compiles only because a DragLayer is a DragListener, so the layer hears each drag's
        // start and end.
        listener = layer;
    }

    public void addDropTarget(DropTarget target) {
        dropTargets.add(target);
    }

    public void clearDropTargets() {
        dropTargets.clear();
    }

    public void startDrag(View view, DragSource source, Object info, int dragAction) {
        dragging = true;
        dragSource = source;
        dragInfo = info;
        lastTarget = null;

        // createBitmap rejects a zero width or height, so a view that is not laid out yet gives a
        // 1x1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] viewLocation = new int[2];
        int[] layerLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        dragLayer.getLocationOnScreen(layerLocation);
        // The view's position in layer coordinates, e.g. view at screen (300, 500) and layer at
        // (0, 75) give left 300, top 425.
        int left = viewLocation[0] - layerLocation[0];
        int top = viewLocation[1] - layerLocation[1];
        // The finger keeps its place on the picture; without a known press it holds the middle.
        offsetX = (int) downX - left;
        offsetY = (int) downY - top;
        // With a press at (320, 450) the offsets are (20, 25); a press outside the view, such as
        // one left from an earlier gesture, gives a negative or too large offset.
        if (offsetX < 0 || offsetX > view.getWidth() || offsetY < 0 || offsetY > view.getHeight()) {
            offsetX = view.getWidth() / 2;
            offsetY = view.getHeight() / 2;
        }
        dragView = new DragView(activity, bitmap);
        dragLayer.addView(dragView, new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        // The picture is placed by translation, which is how onTouchEvent moves it later too.
        dragView.setTranslationX(left);
        dragView.setTranslationY(top);
        view.setVisibility(View.INVISIBLE);

        // The listener hears first, then HomeActivity's handler, with no result and no action yet.
        if (listener != null) {
            listener.onDragStart(source, info, dragAction);
        }
        sendDragMessage(HomeActivity.MSG_DRAG_STARTED, false, HomeActivity.ACTION_NONE);
    }

    /**
     * While dragging, every key event is reported as consumed; otherwise none is.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return dragging;
    }

    public boolean dispatchUnhandledMove(View focused, int direction) {
        return false;
    }

    /**
     * The press is recorded even when no drag runs, so a later startDrag knows where the finger
     * went down; the result is true only during a drag.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return dragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationX(x - offsetX);
                dragView.setTranslationY(y - offsetY);
                DropTarget target = findDropTarget(x, y);
                // Moving from A to B sends A an exit and B an enter, with no over on that move;
                // from A to empty space only the exit; staying on one target sends over.
                if (target != lastTarget) {
                    if (lastTarget != null) {
                        lastTarget.onDragExit(dragSource, x, y, offsetX, offsetY, dragView, dragInfo);
                    }
                    if (target != null) {
                        target.onDragEnter(dragSource, x, y, offsetX, offsetY, dragView, dragInfo);
                    }
                    lastTarget = target;
                } else if (target != null) {
                    target.onDragOver(dragSource, x, y, offsetX, offsetY, dragView, dragInfo);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The target is found again at the release point rather than taken from
                // lastTarget.
                endDrag(findDropTarget(x, y), x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends with no target, so the drop counts as refused and the
                // action is ACTION_NONE.
                endDrag(null, x, y);
                break;
        }
        // Every event is consumed during a drag, including ones not handled above.
        return true;
    }

    /**
     * The target whose bounds hold the point, in the DragLayer's coordinates.
     */
    private DropTarget findDropTarget(int x, int y) {
        int[] layerLocation = new int[2];
        dragLayer.getLocationOnScreen(layerLocation);
        int[] location = new int[2];
        Rect rect = new Rect();
        for (DropTarget target : dropTargets) {
            target.getHitRect(rect);
            target.getLocationOnScreen(location);
            // getHitRect supplies the size; offsetTo moves it to the target's screen position
            // minus the layer's, e.g. a target at screen y 1700 with the layer at 75 starts at y
            // 1625.
            rect.offsetTo(location[0] - layerLocation[0], location[1] - layerLocation[1]);
            // Each DropTarget must be a View or this cast throws; hidden targets are skipped.
            if (((View) target).isShown() && rect.contains(x, y)) {
                return target;
            }
        }
        return null;
    }

    private void endDrag(DropTarget target, int x, int y) {
        boolean accepted = false;
        if (target != null) {
            // The exit comes first so the target drops its hover look; onDrop runs only when
            // acceptDrop says yes.
            target.onDragExit(dragSource, x, y, offsetX, offsetY, dragView, dragInfo);
            if (target.acceptDrop(dragSource, x, y, offsetX, offsetY, dragView, dragInfo)) {
                target.onDrop(dragSource, x, y, offsetX, offsetY, dragView, dragInfo);
                accepted = true;
            }
        }
        // Cleared before the callbacks, so touch events after this are no longer taken.
        dragging = false;
        dragLayer.removeView(dragView);
        dragView = null;
        // The source gets null as the view when no target was under the finger.
        dragSource.onDropCompleted((View) target, accepted);
        if (listener != null) {
            listener.onDragEnd();
        }
        // The action follows the target's class even when it refused the drop; the message's
        // result says whether it took it.
        int action = HomeActivity.ACTION_NONE;
        if (target instanceof ShortcutDropTarget) {
            action = HomeActivity.ACTION_CREATE_SHORTCUT;
        } else if (target instanceof DeleteDropTarget) {
            action = HomeActivity.ACTION_REMOVE_PLUGIN;
        }
        sendDragMessage(HomeActivity.MSG_DRAG_ENDED, accepted, action);
    }

    private void sendDragMessage(int what, boolean result, int action) {
        // Nothing is sent unless the context is a HomeActivity; the package name goes in only when
        // the dragged info is a PackageItem.
        if (!(activity instanceof HomeActivity)) {
            return;
        }
        Handler handler = ((HomeActivity) activity).getDragHandler();
        Message msg = handler.obtainMessage(what);
        Bundle data = new Bundle();
        if (dragInfo instanceof PackageItem) {
            data.putString(HomeActivity.KEY_PACKAGE_NAME, ((PackageItem) dragInfo).mPkgName);
        }
        data.putBoolean(HomeActivity.KEY_DROP_RESULT, result);
        data.putInt(HomeActivity.KEY_DROP_ACTION, action);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
