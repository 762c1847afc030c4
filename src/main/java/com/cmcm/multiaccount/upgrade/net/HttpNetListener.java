package com.cmcm.multiaccount.upgrade.net;

/**
 * 网络请求回调接口
 *
 */
public interface HttpNetListener {
    /**
     * 请求开始
     */
    public static final int STATE_START            = 0;
    /**
     * 正在发送数据
     */
    public static final int STATE_SEND_IN_PROGRESS = 1;
    /**
     * 正在接收数据
     */
    public static final int STATE_RECV_IN_PROGRESS = 2;
    /**
     * 处理完成数据回调:表示处理结束
     */
    public static final int STATE_FINISH           = 3;

    /**
     * 网络状态改变
     * @param state   0:开始  1:发送  2:接收  3:结束
     * @param sequenceId
     * @param currentCount  当前数量
     * @param totalCount    全部数量
     */
    void onStateChange(int state, int sequenceId, long currentCount, long totalCount);

    /**
     * 网络数据回调
     * @param sequenceId   用于唯一确定请求，因为请求为异步，所有可以调用多个请求，为了区分请求同时便于取消请求
     * @param response   请求的回调数据
     */
    void onResult(int sequenceId, Response response);
}
