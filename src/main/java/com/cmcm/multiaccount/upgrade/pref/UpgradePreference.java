/*
 * Holds the upgrade cloud-setting state in a private preference store. It keeps the last server
 * modify time and content length, the times of the last notification, upgrade start and JSON
 * parse, and a flag for the update directory being in use. It also keeps the last setting version
 * strings for upgrade, popup upgrade and app recommendation. Like the common manager, it is one
 * lazily created instance on the SystemUtils application context, and each setter puts its value
 * and calls commit() at once.
 */
package com.cmcm.multiaccount.upgrade.pref;

import android.content.Context;

import com.cmcm.multiaccount.utils.SystemUtils;

public class UpgradePreference extends PreferencesManager {

	private static final String PREFERENCE_NAME = "preference_upgrade_cloud_setting";
	private static final String KEY_LAST_SERVER_MODIFY_TIME	 = "key_last_server_modify_time"; // 服务端最后一次更新时间
	private static final String KEY_LAST_SERVER_CONTENT_LENGTH	 = "key_last_server_content_length"; // 服务端文件长度
	private static final String KEY_LAST_NOTIFY_SHOW_TIME	 = "key_last_notify_show_time";
	private static final String KEY_LAST_START_UPGRADE_TIME = "key_last_start_upgrade_time";
	/**
	 * Boolean flag written through setIsUpdateDirAccessing; because it lives in the store rather
	 * than in a field, a true value stays readable until it is explicitly set false.
	 */
	private static final String KEY_IS_ACCESS_DIR_NOW     = "key_is_access_dir_now";
	private static final String KEY_LAST_PARSER_JSON_TIME = "key_last_parser_json_time";
	/**
	 * The three version keys hold strings, read back with an empty-string default when unset.
	 */
	private static final String KEY_LAST_UPGRADE_SETTING_VERSION = "key_last_upgrade_setting_version";
	private static final String KEY_LAST_UPGRADE_POPUP_SETTING_VERSION = "key_last_upgrade_popup_setting_version";
	private static final String KEY_LAST_APP_RECOMMENDATION_VERSION = "key_last_app_recommendation_version";
	
	private static UpgradePreference mInstance = null;

	private UpgradePreference() {
		super(SystemUtils.getAppContext(), PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static UpgradePreference getInstance() {
		if (mInstance == null) {
			mInstance = new UpgradePreference();
		}
		return mInstance;
	}

	public long getLastServerModifyTime() {
		// -1 until first set; the server content length getter uses the same default.
		return getLong(KEY_LAST_SERVER_MODIFY_TIME, -1);
	}
	
	public void setLastServerModifyTime(long value) {
		putLong(KEY_LAST_SERVER_MODIFY_TIME, value);
		commit();
	}

	public long getLastServerContentLength() {
		return getLong(KEY_LAST_SERVER_CONTENT_LENGTH, -1);
	}
	
	public void setLastServerContentLength(long value) {
		putLong(KEY_LAST_SERVER_CONTENT_LENGTH, value);
		commit();
	}
	
	public long getLastShowNotifyTime() {
		// Notify-show and start-upgrade times default to 0, while the server values and JSON parse
		// time default to -1.
		return getLong(KEY_LAST_NOTIFY_SHOW_TIME, 0);
	}
	
	public void setLastShowNotifyTime(long time) {
		putLong(KEY_LAST_NOTIFY_SHOW_TIME, time);
		commit();
	}
	
	public long getLastStartUpgradeTime() {
		return getLong(KEY_LAST_START_UPGRADE_TIME, 0);
	}
	
	public void setLastStartUpgradeTime(long time) {
		putLong(KEY_LAST_START_UPGRADE_TIME, time);
		commit();
	}

	public void setIsUpdateDirAccessing(boolean isDirAccessing) {
		putBoolean(KEY_IS_ACCESS_DIR_NOW, isDirAccessing);
		commit();
	}

	public boolean getIsUpdateDirAccessing() {
		return getBoolean(KEY_IS_ACCESS_DIR_NOW, false);
	}

	public long getLastParserJsonTime() {
		// Reads -1 before any parse time has been stored.
		return getLong(KEY_LAST_PARSER_JSON_TIME, -1);
	}

	public void setLastParserJsonTime(long time) {
		putLong(KEY_LAST_PARSER_JSON_TIME, time);
		commit();
	}

	public void setLastUpgradeSettingVersion(String version) {
		// Commits straight after the put, like every setter here, so each version string is saved
		// on its own.
		putString(KEY_LAST_UPGRADE_SETTING_VERSION, version);
		commit();
	}
	
	public String getLastUpgradeSettingVersion() {
		return getString(KEY_LAST_UPGRADE_SETTING_VERSION, "");
	}

	public void setLastUpgradePopupSettingVersion(String version) {
		putString(KEY_LAST_UPGRADE_POPUP_SETTING_VERSION, version);
		commit();
	}
	
	public String getLastUpgradePopupSettingVersion() {
		return getString(KEY_LAST_UPGRADE_POPUP_SETTING_VERSION, "");
	}
	
	public void setLastAppRecommendationVersion(String version) {
		putString(KEY_LAST_APP_RECOMMENDATION_VERSION, version);
		commit();
	}
	
	public String getLastAppRecommendationVersion() {
		return getString(KEY_LAST_APP_RECOMMENDATION_VERSION, "");
	}
}
