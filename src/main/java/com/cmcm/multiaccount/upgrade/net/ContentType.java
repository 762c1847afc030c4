/*
 * Integer body-format codes that HttpConnector maps to request headers.
 */
package com.cmcm.multiaccount.upgrade.net;

public class ContentType {
    public static final int XML = 0;
    public static final int JSON = 1;
    public static final int STREAM = 2;
}
