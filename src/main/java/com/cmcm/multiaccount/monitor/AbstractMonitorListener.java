/*
 * Adapts the single onEvent callback into three typed callbacks. ON_CURRENT passes the object as
 * one string, while ON_ENTER and ON_LEAVE unpack a two-element string array into its first and
 * second entries; other event codes are ignored.
 */
package com.cmcm.multiaccount.monitor;

public abstract class AbstractMonitorListener implements MonitorListener {

    @Override
    public void onEvent(int event, Object obj) {
        switch (event) {
        case MonitorListener.ON_CURRENT:
            onCurrent((String) obj);
            break;
        case MonitorListener.ON_ENTER:
            onEnter(((String[])obj)[0], ((String[])obj)[1]);
            break;
        case MonitorListener.ON_LEAVE:
            onLeave(((String[])obj)[0], ((String[])obj)[1]);
            break;
        }
    }

    public abstract void onCurrent(String context);
    public abstract void onEnter(String context, String param);
    public abstract void onLeave(String context, String param);

}
