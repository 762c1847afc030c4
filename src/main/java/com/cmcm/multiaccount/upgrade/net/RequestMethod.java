/*
 * Integer method codes; GET and POST also bound Request's range check.
 */
package com.cmcm.multiaccount.upgrade.net;

/**
 * 发送请求方式
 *
 */
public class RequestMethod {
    public static final int GET  = 0;
    public static final int POST = 1;
}
