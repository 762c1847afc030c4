package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.view.View;

/**
 * 拖动源
 */
public interface DragSource {

    /**
     * 拖动是否已启动
     *
     * @return true, 已经启动；false, 否则
     */
    boolean isDragging();

    /**
     * 拖动结束事件通知
     *
     * @param item      拖动源item视图
     * @param isDeleted item是否已经删除
     */
    void onDropCompleted(View item, boolean isDeleted);

}
