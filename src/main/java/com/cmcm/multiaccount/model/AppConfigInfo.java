/*
 * Holds the display and support settings of one cloneable app, filled either from a JSON object or
 * from a package name, avatar state and icon path, with every field public and mutable.
 */
package com.cmcm.multiaccount.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Clone apps Infos
 */

public class AppConfigInfo implements Serializable {

    //pkgName
    public String pkgName;
    //应用标签
    public String appLabel;
    //图标path
    public String iconPath;
    //图标圆角path
    public String rectIconPath;
    //图标背景色
    public String bgColor;
    //支持情况
    public boolean supported;
    //头像状态
    public int avatarState;

    public String appTag;

    /**
     * With a null object every field keeps its Java default; otherwise optString yields an empty
     * string for a missing key, while supported falls back to false and avatarState to 0.
     */
    public AppConfigInfo(JSONObject obj) {
        if (obj != null) {
            pkgName = obj.optString("pkgName");
            appLabel = obj.optString("appLabel");
            iconPath = obj.optString("iconPath");
            rectIconPath = obj.optString("rectIconPath");
            bgColor = obj.optString("bgColor");
            supported = obj.optBoolean("supported",false);
            avatarState = obj.optInt("avatarState", 0);
            appTag = obj.optString("appTag");
        }
    }

    /**
     * Only these three fields are set; the label, colour, tag and rectIconPath stay null and
     * supported stays false.
     */
    public AppConfigInfo(String pkg, int avatarS, String iconP) {
        pkgName = pkg;
        avatarState = avatarS;
        iconPath = iconP;
    }
}
