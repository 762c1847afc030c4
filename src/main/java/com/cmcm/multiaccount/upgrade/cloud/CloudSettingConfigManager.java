/*
 * A lazily created singleton that reads a bundled asset JSON into a CloudSettingConfig and picks
 * the entry for the device's channel. If that channel has no entry it falls back to "default". It
 * copies the chosen entry's URLs into fields that the getters return. All of this happens in the
 * constructor, so later calls only read cached strings. If any step fails, the exception is
 * printed and every URL stays null.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.utils.SystemUtils;

public class CloudSettingConfigManager {

    /**
     * Parsed asset content. It also serves as the lock for the channel lookups below.
     */
    private CloudSettingConfig mCloudSettingConfig;
    private CloudConfigBean mCloudConfigBean = null;
    private Context mContext;
    /**
     * These URL fields are filled once by initUrl. They stay null when no entry matched or parsing
     * failed.
     */
    private String cloudNotifySettingUrl = null;
    private String cloudUpgradeSettingUrl = null;
    private String videoAblumClassifyRuleUrl = null;
    private String audioAblumClassifyRuleUrl = null;
    private String cloudConfigUpdateSettingUrl = null;
    private String cloudUpgradePopupSettingUrl = null;
    private String cloudSettingVersionUrl = null;
    private String cloudPopupSettingVersionUrl = null;
    private String cloudAppRecommendationVersionUrl = null;
    private String cloudAppRecommendationUrl = null;
    private String cloudFeatureConfigUrl = null;

    private static final String LOCAL_CLOUD_SETTING_CONFIG_FILE_NAME = "local_cloud_setting_config.json";
    private static CloudSettingConfigManager mInstance = null;
    /**
     * Channel looked up when the device channel has no entry of its own.
     */
    private static final String DEFULAT_CHANNEL = "default";
    /**
     * Channel used in place of the born channel when SystemUtils reports the device outside the
     * channel range.
     */
    private static final String CHINA_CHANNEL_SYMBOL = "200000";


    private CloudSettingConfigManager() {
        mContext = SystemUtils.getAppContext();
        initCloudSettingConfig();
    }

    /**
     * Reading, parsing, selecting and copying share one try block. A missing asset or bad JSON
     * therefore skips the remaining steps and leaves mCloudConfigBean and all URLs null.
     */
    private void initCloudSettingConfig() {

        try {
            mCloudSettingConfig = JsonUtil.parseObject(
                    IoUtils.readFully(mContext.getAssets().open(LOCAL_CLOUD_SETTING_CONFIG_FILE_NAME)),
                    CloudSettingConfig.class
            );

            // initUrl must run after this assignment because it copies from mCloudConfigBean.
            mCloudConfigBean = getCloudSettingConfig();
            initUrl();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUrl() {
        if (mCloudConfigBean != null) {
            cloudNotifySettingUrl = mCloudConfigBean.getCloud_notify_setting_url();
            cloudUpgradeSettingUrl = mCloudConfigBean.getCloud_upgrade_setting_url();
            videoAblumClassifyRuleUrl = mCloudConfigBean.getVideo_ablum_classify_rule_url();
            audioAblumClassifyRuleUrl = mCloudConfigBean.getAudio_ablum_classify_rule_url();
            cloudConfigUpdateSettingUrl = mCloudConfigBean.getCloud_config_update_setting_url();
            cloudUpgradePopupSettingUrl = mCloudConfigBean.getCloud_upgrade_popup_setting_url();
            cloudSettingVersionUrl = mCloudConfigBean.getCloud_setting_version_url();
            cloudPopupSettingVersionUrl = mCloudConfigBean.getCloud_popup_setting_version_url();
            cloudAppRecommendationVersionUrl = mCloudConfigBean.getCloud_app_recommendation_version_url();
            cloudAppRecommendationUrl = mCloudConfigBean.getCloud_app_recommendation_url();
            cloudFeatureConfigUrl = mCloudConfigBean.getCloud_feature_config_url();
        }
    }

    /**
     * Class-level synchronization lets concurrent first calls build only one instance. The asset
     * is read on whichever thread calls first.
     */
    public synchronized static CloudSettingConfigManager getInstance() {
        if (mInstance == null) {
            mInstance = new CloudSettingConfigManager();
        }
        return mInstance;
    }

    /**
     * Two-step lookup. For example, born channel "123" with no entry retries with "default", and
     * if that is also absent the result is null. In test mode both lookups resolve to "test", so
     * the fallback returns the same result.
     */
    public CloudConfigBean getCloudSettingConfig() {
        String channel = SystemUtils.getBornChannel();
        if (SystemUtils.isOutsideChannelRange()) {
            channel = CHINA_CHANNEL_SYMBOL;
        }
        synchronized (mCloudSettingConfig) {
            CloudConfigBean config = mCloudSettingConfig
                    .getCloudConfigBeanByChannel(channel);
            if (config == null) {
                config = mCloudSettingConfig
                        .getCloudConfigBeanByChannel(DEFULAT_CHANNEL);
            }
            return config;
        }
    }


    /**
     * Single lookup with no fallback to "default". The test-mode override still applies.
     */
    public CloudConfigBean getCloudSettingConfigByChannel(String channel) {
        synchronized (mCloudSettingConfig) {
            CloudConfigBean config = mCloudSettingConfig
                    .getCloudConfigBeanByChannel(channel);
            return config;
        }
    }

    /**
     * These getters lock on the manager and the last three do not. The fields are only written
     * during construction through initUrl.
     */
    public synchronized String getCloudUpgradePopupSettingUrl() {
        return cloudUpgradePopupSettingUrl;
    }

    public synchronized String getCloudNotifySettingUrl() {
        return cloudNotifySettingUrl;
    }

    public synchronized String getCloudUpgradeSettingUrl() {
        return cloudUpgradeSettingUrl;
    }

    public synchronized String getVideoAblumClassifyRuleUrl() {
        return videoAblumClassifyRuleUrl;
    }

    public synchronized String getAudioAblumClassifyRuleUrl() {
        return audioAblumClassifyRuleUrl;
    }

    public synchronized String getCloudConfigUpdateSettingUrl() {
        return cloudConfigUpdateSettingUrl;
    }

    public synchronized String getCloudSettingVersionUrl() {
        return cloudSettingVersionUrl;
    }

    public synchronized String getCloudPopupSettingVersionUrl() {
        return cloudPopupSettingVersionUrl;
    }

    public String getCloudAppRecommendationUrl() {
        return cloudAppRecommendationUrl;
    }

    public String getCloudAppRecommendationVersionUrl() {
        return cloudAppRecommendationVersionUrl;
    }

    public String getCloudFeatureConfigUrl() {
        return cloudFeatureConfigUrl;
    }
}
