package com.cmcm.multiaccount.monitor;

/**
* MonitorListener interface is used to setup listener instance of monitor callback
*/
public interface MonitorListener {
    /**
     * Event codes passed to onEvent. ON_CURRENT carries a String, ON_ENTER and ON_LEAVE carry a
     * String array.
     */
    public static final int ON_CURRENT = 1;
    public static final int ON_ENTER = 2;
    public static final int ON_LEAVE = 3;

    public void onEvent(int event, Object obj);
}
