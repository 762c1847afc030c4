/*
 * Plain data holder for a cloud config: a channel string and eleven URL strings, one for each kind
 * of cloud resource. These cover notify, upgrade and popup settings, video and audio classify
 * rules, config update, setting and popup version files, app recommendation and its version file,
 * and feature config. Each field has a getter that returns it as stored and a setter that replaces
 * it without checks, so any field may be null.
 */
package com.cmcm.multiaccount.upgrade.cloud;

public class CloudConfigBean {
    private String channel;
    private String cloud_notify_setting_url;
    private String cloud_upgrade_setting_url;
    private String video_ablum_classify_rule_url;
    private String audio_ablum_classify_rule_url;
    private String cloud_config_update_setting_url;
    private String cloud_upgrade_popup_setting_url;
    private String cloud_setting_version_url;
    private String cloud_popup_setting_version_url;
    private String cloud_app_recommendation_version_url;
    private String cloud_app_recommendation_url;
    private String cloud_feature_config_url;

    /**
     * Null until setChannel is called or a mapper fills the field.
     */
    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getCloud_notify_setting_url() {
        return cloud_notify_setting_url;
    }

    /**
     * Stores the argument as given, with no validation; every setter in this class behaves the
     * same way.
     */
    public void setCloud_notify_setting_url(String cloud_notify_setting_url) {
        this.cloud_notify_setting_url = cloud_notify_setting_url;
    }

    public String getCloud_upgrade_setting_url() {
        return cloud_upgrade_setting_url;
    }

    public void setCloud_upgrade_setting_url(String cloud_upgrade_setting_url) {
        this.cloud_upgrade_setting_url = cloud_upgrade_setting_url;
    }

    public String getVideo_ablum_classify_rule_url() {
        return video_ablum_classify_rule_url;
    }

    public void setVideo_ablum_classify_rule_url(String video_ablum_classify_rule_url) {
        this.video_ablum_classify_rule_url = video_ablum_classify_rule_url;
    }

    public String getAudio_ablum_classify_rule_url() {
        return audio_ablum_classify_rule_url;
    }

    public void setAudio_ablum_classify_rule_url(String audio_ablum_classify_rule_url) {
        this.audio_ablum_classify_rule_url = audio_ablum_classify_rule_url;
    }

    public String getCloud_config_update_setting_url() {
        return cloud_config_update_setting_url;
    }

    public void setCloud_config_update_setting_url(String cloud_config_update_setting_url) {
        this.cloud_config_update_setting_url = cloud_config_update_setting_url;
    }

    public String getCloud_upgrade_popup_setting_url() {
        return cloud_upgrade_popup_setting_url;
    }

    public void setCloud_upgrade_popup_setting_url(String cloud_upgrade_popup_setting_url) {
        this.cloud_upgrade_popup_setting_url = cloud_upgrade_popup_setting_url;
    }

    public String getCloud_setting_version_url() {
        return cloud_setting_version_url;
    }

    public void setCloud_setting_version_url(String cloud_setting_version_url) {
        this.cloud_setting_version_url = cloud_setting_version_url;
    }

    public String getCloud_popup_setting_version_url() {
        return cloud_popup_setting_version_url;
    }

    public void setCloud_popup_setting_version_url(String cloud_popup_setting_version_url) {
        this.cloud_popup_setting_version_url = cloud_popup_setting_version_url;
    }

    public String getCloud_app_recommendation_version_url() {
        return cloud_app_recommendation_version_url;
    }

    public void setCloud_app_recommendation_version_url(String cloud_app_recommendation_version_url) {
        this.cloud_app_recommendation_version_url = cloud_app_recommendation_version_url;
    }

    public String getCloud_app_recommendation_url() {
        return cloud_app_recommendation_url;
    }

    public void setCloud_app_recommendation_url(String cloud_app_recommendation_url) {
        this.cloud_app_recommendation_url = cloud_app_recommendation_url;
    }

    public String getCloud_feature_config_url() {
        return cloud_feature_config_url;
    }

    public void setCloud_feature_config_url(String cloud_feature_config_url) {
        this.cloud_feature_config_url = cloud_feature_config_url;
    }
}
