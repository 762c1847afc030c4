/*
 * Holds one feature setting parsed from the cloud feature-config JSON, starting at 0.
 */
package com.cmcm.multiaccount.upgrade.cloud;

public class FeatureConfigBean {

    private int runServiceInForeground = 0;

    public int getRunServiceInForeground() {
        return runServiceInForeground;
    }

    public void setRunServiceInForeground(int runServiceInForeground) {
        this.runServiceInForeground = runServiceInForeground;
    }

}
