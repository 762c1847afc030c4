/*
 * Decides when to show an upgrade prompt and builds it. shouldShowUpgradeDialog reads the popup
 * settings from UpgradePopupJsonParser, enforces a minimum gap since the last prompt stored in
 * CommonPreferencesManager, and checks the installed version code against a configured range; a
 * true result also records the current time as the last show time. showUpgradeDialog fills a
 * dialog with localized text from MultilingualProcessor, and its upgrade button either installs a
 * downloaded APK whose MD5 matches the settings or opens the store listing.
 */
package com.cmcm.multiaccount.upgrade.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cmcm.multiaccount.upgrade.cloud.NewVersionExplainBean;
import com.cmcm.multiaccount.upgrade.cloud.PopupUpgradeSettings;
import com.cmcm.multiaccount.upgrade.cloud.UpgradePopupJsonParser;
import com.cmcm.multiaccount.upgrade.common.Constants;
import com.cmcm.multiaccount.upgrade.notification.MultilingualProcessor;
import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.support.util.FileMd5;

import java.io.File;
import java.io.IOException;

import mobi.g86bfd.r04b033e.R;

public class UpgradeDialogWrapper {

	private static final String TAG = "UpgradeDialogWrapper";

	private static UpgradeDialogWrapper mInstance = null;

	private UpgradeDialogWrapper() {
	}

	public static UpgradeDialogWrapper getInstance() {
		if (null == mInstance) {
			mInstance = new UpgradeDialogWrapper();
		}

		return mInstance;
	}

	private boolean isOverHours(int hours) {
		long lastUpgradeDialogShowTime = CommonPreferencesManager.getInstance().getLastUpgradeDialogShowTime();
		// A stored time of 0 means no prompt has been recorded, so it always passes; the long
		// literal keeps the product from overflowing int, e.g. 24 hours gives 86,400,000 ms, and
		// the gap must be strictly larger.
		if (0 == lastUpgradeDialogShowTime
				|| (System.currentTimeMillis() - lastUpgradeDialogShowTime) > hours * 60L * 60 * 1000) {
			return true;
		}
		return false;
	}

	private boolean isApkAvailable(PopupUpgradeSettings popup) {
		boolean flag = false;
		// The APK is looked up in the internal SD card file dir under the name given by the
		// settings.
		String apkPath = Constants.getFileDir(Constants.STORAGE_LOCATION_INTERNAL_SDCARD) + "/" + popup.getApkName();
		File file = new File(apkPath);
		try {
			if (file.exists()) {
				String fileMd5 = FileMd5.getMd5(file);
				// Case-sensitive string equality, so the MD5 in the settings must use the same
				// letter case as the value FileMd5 returns.
				if (fileMd5.equals(popup.getApkMD5())) {
					// okay, all ready
					flag = true;
				} else {
					LogUtils.LOGD(TAG, "isApkAvailable: give up cause apk file md5 is wrong..");
				}
			} else {
				// still not ready yet, give up..
				LogUtils.LOGD(TAG, "isApkAvailable: give up cause apk file is not pulled ok yet..");
			}
		} catch (IOException e) {
			// A read failure leaves flag false, so the caller falls back to the store.
			e.printStackTrace();
		}

		return flag;
	}

	public boolean shouldShowUpgradeDialog() {
		boolean flag = false;
		PopupUpgradeSettings settings = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
		if (settings == null) {
			LogUtils.LOGD(TAG, "shouldShowUpgradeDialog: give up cause json file is not OK yet..");
		} else {
			// 先检查是否超过了时间间隔
			if (!isOverHours(settings.getNotifyInterval())) {
				LogUtils.LOGD(TAG, "shouldShowUpgradeDialog: not exceed notify interval..");
				return flag;
			}

			long versionCode = PackageHelper.getVersionCode(SystemUtils.getAppContext().getPackageName());
			// Both bounds are inclusive: with a range of 10 to 20, versions 10, 15 and 20 qualify
			// while 21 does not.
			if (versionCode >= settings.getForceDialogVersionLow()
					&& versionCode <= settings.getForceDialogVersionHigh()) {
				// The time is recorded when this check passes, not when the dialog is displayed,
				// so the next interval counts from this call.
				CommonPreferencesManager.getInstance().setLastUpgradeDialogShowTime(System.currentTimeMillis());
				flag = true;
			} else {
				LogUtils.LOGD(TAG, "shouldShowUpgradeDialog: give up cause not in upgrade range..");
			}
		}
		return flag;
	}

	public void showUpgradeDialog(final Context context) {
		LogUtils.LOGD(TAG, "showUpgradeDialog...");
		final PopupUpgradeSettings mPopupUpgradeSettings = UpgradePopupJsonParser.getInstance()
				.getUpgradPopupSettings();
		if (mPopupUpgradeSettings == null) {
			return;
		}

		// The settings' version code, not the installed one, is formatted into the subtitle.
		long versionCode = mPopupUpgradeSettings.getVersionCode();
		NewVersionExplainBean bean = MultilingualProcessor.getInstance().getNewVersionExplainBeanBySystemLocale();
		// Without localized text for the current locale no dialog is shown.
		if (bean == null) {
			LogUtils.LOGD(TAG, "NewVersionExplainBean get failed by MultilingualProcessor");
			return;
		}

		String strA = bean.getExampleA();
		String strB = bean.getExampleB();
		String strC = bean.getExampleC();
		final Dialog dialog = new Dialog(context, R.style.DialogStyle);
		dialog.setCancelable(true);
		// Back and a touch outside both close the dialog without launching anything, like the Not
		// now button.
		dialog.setCanceledOnTouchOutside(true);
		View v = View.inflate(context, R.layout.dlg_upgrade_info, null);
		TextView subTitle = (TextView) v.findViewById(R.id.msgFeatureSubTitle);
		subTitle.setText(String
				.format(context.getResources().getString(R.string.upgrade_dialog_popup_subtitle), versionCode));
		TextView tvMsg1 = (TextView) v.findViewById(R.id.msg1);
		TextView tvMsg2 = (TextView) v.findViewById(R.id.msg2);
		TextView tvMsg3 = (TextView) v.findViewById(R.id.msg3);
		tvMsg1.setText(strA);
		tvMsg2.setText(strB);
		tvMsg3.setText(strC);
		TextView mTvUpgrade = (TextView) v.findViewById(R.id.upgrade_now);
		TextView mTvNotNow = (TextView) v.findViewById(R.id.not_now);

		dialog.setContentView(v);

		mTvUpgrade.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Intent i;
				// The local APK is used only when isOutsideChannelRange is true and the file
				// passes the MD5 check; otherwise the store path is taken.
				if (SystemUtils.isOutsideChannelRange() && isApkAvailable(mPopupUpgradeSettings)) {
					i = new Intent();
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction("android.intent.action.VIEW");
					String apkPath = Constants.getFileDir(Constants.STORAGE_LOCATION_INTERNAL_SDCARD) + "/"
							+ mPopupUpgradeSettings.getApkName();
					i.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
				} else {
					i = new Intent(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
					// When nothing handles the market URI, a web page is chosen by the same
					// channel switch.
					if (!SystemUtils.canHandleIntent(i)) {
						if (SystemUtils.isOutsideChannelRange()) {
							i.setData(Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName="
									+ context.getPackageName()));
						} else {
							i.setData(Uri.parse("https://play.google.com/store/apps/details?id="
									+ context.getPackageName()));
						}
					}
				}
				context.startActivity(i);
			}
		});

		mTvNotNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
