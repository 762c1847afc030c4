package com.cmcm.multiaccount.upgrade.net;

/**
 * 发送请求方式
 *
 */
public class RequestMethod {
    /**
     * HttpManager and Request also store these same values in their content-type fields.
     */
    public static final int GET  = 0;
    public static final int POST = 1;
}
