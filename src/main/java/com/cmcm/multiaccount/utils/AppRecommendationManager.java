/*
 * Decides which apps to recommend and whether the service should run in the foreground, reading
 * configs that singleton parsers build from cloud JSON. shouldUpdateAppList compares a stored
 * timestamp with the latest cloud modify time. getTopAppList picks one recommendation entry by
 * mobile country code, then by channel range, then by the entry named "others".
 */
package com.cmcm.multiaccount.utils;

import com.cmcm.support.NetUtils2;
import com.cmcm.multiaccount.upgrade.cloud.AppRecommendationBean;
import com.cmcm.multiaccount.upgrade.cloud.AppRecommendationJsonParser;
import com.cmcm.multiaccount.upgrade.cloud.AppRecommendationSettings;
import com.cmcm.multiaccount.upgrade.cloud.FeatureConfigBean;
import com.cmcm.multiaccount.upgrade.cloud.FeatureConfigJsonParser;
import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class AppRecommendationManager {
	private final static String TAG = Logger.classTag(AppRecommendationManager.class);

	/**
	 * Returns true only on the first call after the cloud time changes, because the new time is
	 * stored before returning. A cloud time of 0 never triggers an update.
	 */
	public static boolean shouldUpdateAppList() {
		long lastUpdateTime = AppPreferences.getLong("key_last_app_list_update_time", 0);
		long temp = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationModifyTime();
		if (temp != 0 && lastUpdateTime != temp) {
			Logger.debug(TAG, "cloud app recommendation changed");
			lastUpdateTime = temp;
			AppPreferences.putLong("key_last_app_list_update_time", lastUpdateTime);
			return true;
		}

		return false;
	}

	public static List<String> getTopAppList() {
		AppRecommendationJsonParser arjp = AppRecommendationJsonParser.getInstance();
		AppRecommendationSettings ars = arjp.getAppRecommendation();
		if (null == ars) {
			return null;
		}
		List<AppRecommendationBean> appList = ars.getApp_recommendation();
		if (null == appList) {
			return null;
		}

		// get MCC and channel
		int mcc = NetUtils2.getMcc(SystemUtils.getAppContext());
		// The channel must be a decimal number, or parseLong throws.
		long channel = Long.parseLong(SystemUtils.getBornChannel());
		Logger.debug(TAG, "getTopAppList: MCC is " + mcc + ", channel is " + channel);
		List<String> topList = null;
		boolean matched = false;
		// An MCC of 0 skips country matching; otherwise the first entry with an equal MCC wins and
		// its list is copied.
		if (0 != mcc) {
			for (AppRecommendationBean arb : appList) {
				if (mcc == arb.getMcc()) {
					topList = new ArrayList<String>(arb.getTop_apps());
					matched = true;
					Logger.debug(TAG, "getTopAppList: MCC matched " + mcc);
					break;
				}
			}
		}

		// MCC not matched, try channel
		if (!matched) {
			for (AppRecommendationBean arb : appList) {
				// Both bounds are inclusive: with channelFrom 100 and channelTo 199, channel 150
				// matches.
				if (channel >= arb.getChannelFrom() && channel <= arb.getChannelTo()) {
					topList = new ArrayList<String>(arb.getTop_apps());
					matched = true;
					Logger.debug(TAG, "getTopAppList: channel matched " + channel);
					break;
				}
			}
		}

		// not matched MCC and channel
		if (!matched) {
			for (AppRecommendationBean arb : appList) {
				if (arb.getName().equals("others")) {
					topList = new ArrayList<String>(arb.getTop_apps());
					Logger.debug(TAG, "getTopAppList: using others config");
					break;
				}
			}
		}

		// Null when the config is missing or no entry meets any of the three rules.
		return topList;
	}

	/**
	 * A missing feature config counts as foreground; only an explicit 0 selects background.
	 */
	public static boolean shouldRunInForeground() {
		FeatureConfigJsonParser fcjp = FeatureConfigJsonParser.getInstance();
		FeatureConfigBean fcb = fcjp.getFeatureConfig();
		if (null == fcb || fcb.getRunServiceInForeground() != 0) {
			Logger.debug(TAG, "should run service in foreground");
			return true;
		}
		Logger.debug(TAG, "should NOT run service in foreground");
		return false;
	}
}
