/*
 * Acts as the root view of a drag and hands every key, touch-intercept, touch and unhandled-move
 * event to the DragController stored by setDragController. That controller must therefore be set
 * before the first event arrives. As the drag listener, it looks up the delete and add-shortcut
 * drop targets by id when a drag starts, gives each one the controller's activity and registers it
 * with the controller. When the drag ends, it clears the controller's targets. It also holds a
 * GridView reference for other code to read.
 */
package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.cmcm.multiaccount.utils.Logger;

import mobi.g86bfd.r04b033e.R;

/**
 * 管理拖动，同时是拖动视图的根视图
 */
public class DragLayer extends FrameLayout implements DragController.DragListener {

    private static final String TAG = Logger.classTag(DragLayer.class);
    // DragController负责拖动过程，处理触摸事件
    DragController mDragController;
    //网格视图列表
    GridView mGridView;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置DragController
     *
     * @param controller 拖动控制器
     */
    public void setDragController(DragController controller) {
        // Every override below calls mDragController directly, so this must run before the layer
        // receives any key or touch event.
        mDragController = controller;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller sees key events first; the normal FrameLayout dispatch runs only when the
        // controller returns false.
        return mDragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /*
     * 将触摸事件重定向给拖动控制器
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Whether children get touch events depends entirely on the controller; once it returns
        // true, the following events of that gesture go to onTouchEvent.
        return mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return mDragController.dispatchUnhandledMove(focused, direction);
    }

    /**
     * 获取网格视图列表
     *
     * @return 网格视图列表
     */
    public GridView getGridView() {
        return mGridView;
    }

    /**
     * 设置网格视图列表
     *
     * @param gridView 网格视图列表
     */
    public void setGridView(GridView gridView) {
        // Only stored here; no method of this class reads it besides the getter.
        mGridView = gridView;
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        Logger.debug(TAG, "onDragStart");

        //绑定删除View和分發
        DeleteDropTarget deleteDropTarget = (DeleteDropTarget) findViewById(R.id.layout_delete);
        // Both layouts must be among this view's descendants, since findViewById returns null
        // otherwise and the call on the cast result needs an object.
        deleteDropTarget.setActivity(mDragController.getActivity());
        mDragController.addDropTarget(deleteDropTarget);


        //绑定快捷方式View和分發
        ShortcutDropTarget shortcutDropTarget = (ShortcutDropTarget) findViewById(R.id.layout_add_shortcut);
        shortcutDropTarget.setActivity(mDragController.getActivity());
        mDragController.addDropTarget(shortcutDropTarget);
    }

    @Override
    public void onDragEnd() {
        Logger.debug(TAG, "onDragEnd");

        // Paired with onDragStart: the two targets registered there are removed here, so each drag
        // begins with only the targets added for it.
        mDragController.clearDropTargets();
    }

}
