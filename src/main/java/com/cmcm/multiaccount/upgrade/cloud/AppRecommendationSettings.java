/*
 * Root object of the recommendation JSON: the app_recommendation list of AppRecommendationBean
 * entries, with plain accessors.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import java.util.List;

public class AppRecommendationSettings {
    private List<AppRecommendationBean> app_recommendation;

    public List<AppRecommendationBean> getApp_recommendation() {
        return app_recommendation;
    }

    public void setApp_recommendation(List<AppRecommendationBean> app_recommendation) {
        this.app_recommendation = app_recommendation;
    }
}
