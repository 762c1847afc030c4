/*
 * Downloads the cloud app recommendation JSON into the app's files directory, but only after a
 * smaller version file signals a change. pull first calls isVersionChanged, which fetches the
 * version URL and saves the version file when its Last-Modified time or Content-Length differs
 * from the values kept in CommonPreferencesManager. It then asks
 * AppRecommendationVersionJsonParser whether the version changed. Only a true answer lets pull
 * fetch the main URL, apply the same time-and-length comparison, and write the file through
 * saveFileFromInput. Both URLs are read once in the constructor, so an instance keeps the URLs
 * that were current when it was created.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PullCloudAppRecommendationTask {
	private static final String TAG = "PullCloudAppRecommendationTask";
	private static final String CLOUD_APP_RECOMMENDATION_SAVE_FILE_NAME= "appclone_cloud_app_recommendation.json";
	private static final String CLOUD_APP_RECOMMENDATION_VERSION_SAVE_FILE_NAME= "appclone_cloud_app_recommendation_version.json";
	
	/**
	 * Used only to resolve getFilesDir() as the download folder for both files.
	 */
	private Context mContext;
	private String upgradeUrl = null;
	private String versionUrl = null;
	
	public PullCloudAppRecommendationTask(Context context) {
		mContext = context;
		// Either URL may be null or empty, and each case makes pull stop before downloading the
		// recommendation file.
		versionUrl = CloudSettingConfigManager.getInstance().getCloudAppRecommendationVersionUrl();
		upgradeUrl = CloudSettingConfigManager.getInstance().getCloudAppRecommendationUrl();
	}
	public void pull(){
		LogUtils.LOGD(TAG,
				"start do the pull cloud app recommendation task.");

		try {
			// The version check runs before the recommendation URL is validated, so a missing
			// version URL also blocks the download.
			if(isVersionChanged()){
				if(upgradeUrl == null || TextUtils.isEmpty(upgradeUrl)){
					LogUtils.LOGD(TAG,
							"upgrade URL is null, exit...");
					return;
				}
				URL url = new URL(upgradeUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// 30*1000 is 30,000 ms, applied both to connecting and to each read.
				conn.setConnectTimeout(30*1000);
				conn.setReadTimeout(30*1000);

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					long lastModifyTime = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationModifyTime();
					long lastFileLength = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationFileLength();
					long httpModifyTime = conn.getLastModified();
					long httpFileLength = conn.getContentLength();

					// getLastModified returns 0 when the response has no Last-Modified header. The
					// current time is used instead, so it differs from the stored value and the
					// file is fetched again.
					if(httpModifyTime == 0){
						httpModifyTime = System.currentTimeMillis();
					}
					// only download again when the remote file looks different from the last saved one
					if(httpFileLength != lastFileLength || httpModifyTime != lastModifyTime){
						InputStream inStream = conn.getInputStream();
						if(saveFileFromInput(mContext.getFilesDir().getAbsolutePath(), CLOUD_APP_RECOMMENDATION_SAVE_FILE_NAME, inStream, httpFileLength)){
							// The stored time and length are updated only when saveFileFromInput
							// succeeded, so a failed write is retried on the next pull.
							CommonPreferencesManager.getInstance().setLastCheckAppRecommendationModifyTime(httpModifyTime);
							CommonPreferencesManager.getInstance().setLastCheckAppRecommendationFileLength(httpFileLength);
						}
					}

					LogUtils.LOGD(TAG,
							"pull the cloud app recommendation task done.");
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the target file if it is absent and only prints a failure. FileOutputStream later
	 * creates or truncates the file anyway.
	 */
	private File createFile(String folderPath) {
		File file = new File(folderPath);
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	private File creatDir(String dirPath) {
		File file = new File(dirPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	/**
	 * Copies inStream into dirPath/filename in 1024-byte chunks and returns true only when the
	 * whole stream was written and flushed. Any exception yields false, and fileSize only drives
	 * the progress log.
	 */
	private boolean saveFileFromInput(String dirPath, String filename, InputStream inStream, long fileSize) { 
		boolean success = false;
		OutputStream outputStream = null;
		try {
			creatDir(dirPath);
			File file = createFile(dirPath + File.separator + filename);
			outputStream = new FileOutputStream(file);
			byte buffer[] = new byte[1024];
			int data = -1;

			long progress = 0;
			int lastProgress = -1;
			while ((data = inStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, data);
				progress += data;
				// Percent done. For example, with a fileSize of 2048, the first 1024-byte chunk
				// gives 100*1024/2048 = 50, so "50%" is logged and lastProgress becomes 50.
				int temp = (int) ((100 * progress) / fileSize);
				// Logging only at multiples of 5 above the last logged value keeps each percentage
				// from being printed twice.
				if (temp % 5 == 0 && temp > lastProgress) {
					LogUtils.LOGD(TAG,
							"[PullCloudAppRecommendationTask::download json] => " + temp * 1
							+ "%");

					lastProgress = temp;
				}
			}
			LogUtils.LOGD(TAG,
					"[PullCloudAppRecommendationTask::download json] => 100%");
			outputStream.flush();

			success = true;
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			success = false;
			e.printStackTrace();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			// Closing in finally releases the file handle after both a complete and a failed copy.
			try {
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Returns true only when the version file answered with HTTP 200, was saved if it looked new,
	 * and the parser reports a changed version. Every other path returns false, which makes pull
	 * skip the download.
	 */
	private boolean isVersionChanged(){
		if(versionUrl == null || TextUtils.isEmpty(versionUrl)){
			LogUtils.LOGD(TAG,
					"version URL is null, exit...");
			return false;
		}
		
		try {
			URL url = new URL(versionUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30*1000);
			conn.setReadTimeout(30*1000);

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtils.LOGD(TAG,
						"failed to pull version file");
				return false;
			}
			
			long lastModifyTime = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationVersionModifyTime();
			long lastFileLength = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationVersionFileLength();
			long httpModifyTime = conn.getLastModified();
			long httpFileLength = conn.getContentLength();

			if(httpModifyTime == 0){
				httpModifyTime = System.currentTimeMillis();
			}
			// Uses the same change test as pull, but with separate preference keys, so the two
			// files are tracked independently.
			if(httpFileLength != lastFileLength || httpModifyTime != lastModifyTime){
				InputStream inStream = conn.getInputStream();
				// On a failed save, the stored time and length are left untouched, so the next run
				// fetches the version file again.
				if(!saveFileFromInput(mContext.getFilesDir().getAbsolutePath(), CLOUD_APP_RECOMMENDATION_VERSION_SAVE_FILE_NAME, inStream, httpFileLength)){
					LogUtils.LOGD(TAG,
							"failed to save version file");
					return false;
				}
				CommonPreferencesManager.getInstance().setLastCheckAppRecommendationVersionModifyTime(httpModifyTime);
				CommonPreferencesManager.getInstance().setLastCheckAppRecommendationVersionFileLength(httpFileLength);
			}

			LogUtils.LOGD(TAG,
					"pull the cloud app recommendation version task done.");

			// Reached even when the version file was not downloaded again, so the parser's answer
			// alone decides the result.
			if(AppRecommendationVersionJsonParser.getInstance().isUpgradeSettingVersionChanged()){
				return true;
			}
			else{
				LogUtils.LOGD(TAG,
						"app recommendation not changed, exit...");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
