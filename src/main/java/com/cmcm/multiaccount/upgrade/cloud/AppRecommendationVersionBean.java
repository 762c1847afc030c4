/*
 * Maps the recommendation version JSON, whose cloud_app_recommendation object holds an MD5 string
 * used as the version.
 */
package com.cmcm.multiaccount.upgrade.cloud;

public class AppRecommendationVersionBean {

    private VersionItemBean cloud_app_recommendation;

    /**
     * Non-static inner class, so each instance belongs to an enclosing
     * AppRecommendationVersionBean.
     */
    public class VersionItemBean {
        private String MD5;

        public void setMD5(String MD5) {
            this.MD5 = MD5;
        }

        public String getMD5() {
            return MD5;
        }
    }

    public VersionItemBean getCloud_app_recommendation() {
        return cloud_app_recommendation;
    }

    public void setCloud_app_recommendation(VersionItemBean cloud_app_recommendation) {
        this.cloud_app_recommendation = cloud_app_recommendation;
    }

    /**
     * Null when the nested object is absent; the version parser then reports no change.
     */
    public String getUpgradeSettingVersion() {
        return cloud_app_recommendation != null ? cloud_app_recommendation.getMD5() : null;
    }
}
