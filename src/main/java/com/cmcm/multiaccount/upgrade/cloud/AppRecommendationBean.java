/*
 * Plain holder for one entry of the app recommendation settings, which AppRecommendationSettings
 * keeps as a list. Its fields are a name, an mcc number, two lists of app strings and two long
 * channel values. There is no logic: each getter returns what was last set, which is null or zero
 * if nothing was set.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import java.util.List;

public class AppRecommendationBean {

    private String name;
    private int mcc;
    private List<String> Recommend_apps;
    private List<String> top_apps;

    private long channelFrom;
    private long channelTo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public List<String> getRecommend_apps() {
        return Recommend_apps;
    }

    public void setRecommend_apps(List<String> recommend_apps) {
        Recommend_apps = recommend_apps;
    }

    public List<String> getTop_apps() {
        return top_apps;
    }

    public void setTop_apps(List<String> top_apps) {
        this.top_apps = top_apps;
    }

    public long getChannelFrom() {
        return channelFrom;
    }

    public void setChannelFrom(long channelFrom) {
        this.channelFrom = channelFrom;
    }

    public long getChannelTo() {
        return channelTo;
    }

    public void setChannelTo(long channelTo) {
        this.channelTo = channelTo;
    }
}
