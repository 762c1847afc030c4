package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.graphics.Rect;

/**
 * 拖动目标对象以及其事件回调接口
 */
public interface DropTarget {

    /**
     * 是否接收拖动
     */
    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * 拖动释放事件回调
     */
    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * 拖动进入事件回调
     */
    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * 拖动经过事件回调
     */
    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * 拖动离开事件回调
     */
    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * 获取相对父视图左边的距离
     */
    int getLeft();

    /**
     * 获取相对父视图顶部的距离
     */
    int getTop();

    /**
     * 获取屏幕上的位置 <br>
     * 屏幕左上角为(0,0)
     *
     * @param outLocation 指定的整数数组，用来返回屏幕上的左和上坐标
     */
    void getLocationOnScreen(int[] outLocation);

    /**
     * 获取击中的矩形范围
     *
     * @param outRect 用来返回矩形范围
     */
    void getHitRect(Rect outRect);
}
