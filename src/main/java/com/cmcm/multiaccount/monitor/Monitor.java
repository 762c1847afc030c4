package com.cmcm.multiaccount.monitor;

import java.util.List;

/**
* A Monitor Interface to provide general interfaces of Monitors
*/
public interface Monitor {

    /**
    * start this monitor
    */
    public void start();

    /**
    * stop this monitor
    */
    public void stop();

    /**
    * Add monitor listener to this monitor
    */
    public void addListener(String param, MonitorListener listener);

    /**
    * Remove listener from this monitor
    */
    public void removeListener(String param, MonitorListener listener);

    /**
    * Add monitor package to this monitor
    */
    public void addPackage(Object param);

    /**
    * Remove monitored package from this monitor
    */
    public void removePackage(Object param);

    /**
    * judge whether this monitor is running
    */
    public boolean isRunning();

    /**
    * get all monitored packages
    */
    public List<String> getMonitoredPackages();
}
