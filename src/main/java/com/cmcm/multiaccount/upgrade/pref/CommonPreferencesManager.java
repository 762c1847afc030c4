/*
 * Keeps the last-seen check markers for the upgrade and app recommendation flows, plus a saved
 * Wi-Fi network id and state, in one private preference store. Every caller shares a single lazily
 * created instance. Each accessor goes through the PreferencesManager base: getters read with a
 * fixed default, and setters put a value and call commit() straight away. The markers are pairs of
 * a modify time and a file length. There is one pair each for upgrade without reminder, upgrade
 * with popup, recommendation without reminder and recommendation with popup, plus a separate
 * popup-upgrade pair.
 */
package com.cmcm.multiaccount.upgrade.pref;

import android.content.Context;

import com.cmcm.multiaccount.utils.SystemUtils;

public class CommonPreferencesManager extends PreferencesManager {

	/**
	 * Name of the backing store; a different name here would read an empty store and leave every
	 * saved value behind under the old one.
	 */
	private static final String COMMON_PREFERENCE_NAME = "common_preference_name";
	/**
	 * The popup-upgrade pair has keys of its own, apart from the popup-version pair below, so
	 * writing one pair never changes the other.
	 */
	private static final String KEY_LAST_CHECK_POPUP_UPGRAGE_MODIFY_TIME = "key_last_check_popup_upgrage_modify_time";
	private static final String KEY_LAST_CHECK_POPUP_UPGRAGE_FILE_LENGTH = "key_last_check_popup_upgrage_file_length";
	private static final String KEY_USER_WIFI_NETWORK_ID = "key_user_wifi_network_id";
	private static final String KEY_USER_WIFI_STATE = "key_user_wifi_state";

	/************ 升级 不提醒 **********************/
	private static final String KEY_LAST_CHECK_VERSION_MODIFY_TIME = "key_last_check_version_modify_time";
	private static final String KEY_LAST_CHECK_VERSION_FILE_LENGTH = "key_last_check_version_file_length";
	private static final String KEY_APK_FIRST_INSTALL_TIME = "key_apk_first_install_time";
	/************ 升级 弹提醒 **********************/
	private static final String KEY_LAST_CHECK_POPUP_VERSION_MODIFY_TIME = "key_last_check_popup_version_modify_time";
	private static final String KEY_LAST_CHECK_POPUP_VERSION_FILE_LENGTH = "key_last_check_popup_version_file_length";
	/**
	 * Values are saved under the string, not the constant's name; renaming the constant is
	 * harmless, but changing the string loses saved show times.
	 */
	private static final String KEY_LAST_UPGRAGE_DIALOG_SHOW_TIME = "key_last_upgrade_dialog_show_time";
	/************ 推荐 不提醒 **********************/
	private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_MODIFY_TIME = "key_last_check_app_recommendation_modify_time";
	private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_FILE_LENGTH = "key_last_check_app_recommendation_file_length";
	/************ 推荐 弹提醒 **********************/
	private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_MODIFY_TIME = "key_last_check_app_recommendation_version_modify_time";
	private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_FILE_LENGTH = "key_last_check_app_recommendation_version_file_length";

	/**
	 * Set on the first getInstance call and reused by every later call.
	 */
	private static CommonPreferencesManager mInstance = null;

	private CommonPreferencesManager() {
		// The context comes from SystemUtils rather than from a caller, which is why getInstance
		// takes no arguments.
		super(SystemUtils.getAppContext(), COMMON_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static CommonPreferencesManager getInstance() {
		if (mInstance == null) {
			mInstance = new CommonPreferencesManager();
		}
		return mInstance;
	}

	public long getLastCheckPopupUpgradeModifyTime() {
		// Returns -1 until a value has been set, the same default used by every file-length getter
		// here.
		return getLong(KEY_LAST_CHECK_POPUP_UPGRAGE_MODIFY_TIME, -1);
	}
	
	public void setLastCheckPopupUpgradeModifyTime(long value) {
		putLong(KEY_LAST_CHECK_POPUP_UPGRAGE_MODIFY_TIME, value);
		// Each setter commits right after its single put, so values are committed one at a time
		// and never batched with others.
		commit();
	}

	public long getLastCheckPopupUpgradeFileLength() {
		return getLong(KEY_LAST_CHECK_POPUP_UPGRAGE_FILE_LENGTH, -1);
	}
	
	public void setLastCheckPopupUpgradeFileLength(long value) {
		putLong(KEY_LAST_CHECK_POPUP_UPGRAGE_FILE_LENGTH, value);
		commit();
	}

	public void setUserWifiNetworkId(int networkId) {
		putInt(KEY_USER_WIFI_NETWORK_ID, networkId);
		commit();
	}

	public int getUserWifiNetWorkId() {
		// -1 is returned when no network id has been saved yet.
		return getInt(KEY_USER_WIFI_NETWORK_ID, -1);
	}

	public void setUserWifiState(boolean state) {
		putBoolean(KEY_USER_WIFI_STATE, state);
		commit();
	}

	public boolean getUserWifiState() {
		// Reads false until setUserWifiState has stored a value.
		return getBoolean(KEY_USER_WIFI_STATE, false);
	}

	/************ 升级 不提醒 **********************/

	public void setLastCheckVersionModifyTime(long value) {
		putLong(KEY_LAST_CHECK_VERSION_MODIFY_TIME, value);
		commit();
	}

	public long getLastCheckVersionModifyTime() {
		return getLong(KEY_LAST_CHECK_VERSION_MODIFY_TIME, -1);
	}

	public void setLastCheckVersionFileLength(long value) {
		putLong(KEY_LAST_CHECK_VERSION_FILE_LENGTH, value);
		commit();
	}

	public long getLastCheckVersionFileLength() {
		return getLong(KEY_LAST_CHECK_VERSION_FILE_LENGTH, -1);
	}

	public void setApkFirstInstallTime(long value) {
		// Part of the no-reminder upgrade group; the install time is kept beside that group's
		// modify time and length.
		putLong(KEY_APK_FIRST_INSTALL_TIME, value) ;
		commit();
	}
	
	public long getApkFirstInstallTime() {
		// Defaults to 0 rather than -1, so subtracting an unset install time from a current time
		// gives back that whole current time.
		return getLong(KEY_APK_FIRST_INSTALL_TIME, 0);
	}
	
	/************ 升级 弹提醒 **********************/

	public void setLastCheckPopupVersionModifyTime(long value) {
		putLong(KEY_LAST_CHECK_POPUP_VERSION_MODIFY_TIME, value);
		commit();
	}

	public long getLastCheckPopupVersionModifyTime() {
		// The popup-version pair reads -1 when unset, matching the no-reminder version pair above.
		return getLong(KEY_LAST_CHECK_POPUP_VERSION_MODIFY_TIME, -1);
	}

	public void setLastCheckPopupVersionFileLength(long value) {
		putLong(KEY_LAST_CHECK_POPUP_VERSION_FILE_LENGTH, value);
		commit();
	}

	public long getLastCheckPopupVersionFileLength() {
		return getLong(KEY_LAST_CHECK_POPUP_VERSION_FILE_LENGTH, -1);
	}
	
	public void setLastUpgradeDialogShowTime(long time) {
		putLong(KEY_LAST_UPGRAGE_DIALOG_SHOW_TIME, time);
		commit();
	}
	
	public long getLastUpgradeDialogShowTime() {
		// Defaults to 0, so an elapsed-time check against a never-shown dialog measures from zero.
		return getLong(KEY_LAST_UPGRAGE_DIALOG_SHOW_TIME, 0);
	}
	
	/************ 推荐 不提醒 **********************/

	public void setLastCheckAppRecommendationModifyTime(long value) {
		putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_MODIFY_TIME, value);
		commit();
	}

	public long getLastCheckAppRecommendationModifyTime() {
		// Unlike its file-length partner, which defaults to -1, this modify time defaults to 0;
		// the popup recommendation modify time below does the same.
		return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_MODIFY_TIME, 0);
	}

	public void setLastCheckAppRecommendationFileLength(long value) {
		putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_FILE_LENGTH, value);
		commit();
	}

	public long getLastCheckAppRecommendationFileLength() {
		return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_FILE_LENGTH, -1);
	}

	/************ 推荐 弹提醒 **********************/

	public void setLastCheckAppRecommendationVersionModifyTime(long value) {
		putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_MODIFY_TIME, value);
		commit();
	}

	public long getLastCheckAppRecommendationVersionModifyTime() {
		return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_MODIFY_TIME, 0);
	}

	public void setLastCheckAppRecommendationVersionFileLength(long value) {
		putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_FILE_LENGTH, value);
		commit();
	}

	public long getLastCheckAppRecommendationVersionFileLength() {
		// -1 default, like every other file length in this store.
		return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_FILE_LENGTH, -1);
	}
}
