/*
 * Downloads the cloud feature config JSON from a URL held by CloudSettingConfigManager and writes
 * it to the app's files directory. Unlike the recommendation task, it checks no version file and
 * no stored time or length, so every pull that gets HTTP 200 rewrites the file. pull opens the
 * connection with 30-second timeouts and hands the body to saveFileFromInput, which streams it to
 * disk in 1024-byte chunks.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PullCloudFeatureConfigTask {
	private static final String TAG = "PullCloudFeatureConfigTask";
	private static final String CLOUD_FEATURE_CONFIG_SAVE_FILE_NAME= "appclone_cloud_feature_config.json";
	
	private Context mContext;
	private String upgradeUrl = null;
	
	
	public PullCloudFeatureConfigTask(Context context) {
		mContext = context;
		// Read once per instance. A null or empty value makes pull return before any connection is
		// opened.
		upgradeUrl = CloudSettingConfigManager.getInstance().getCloudFeatureConfigUrl();
	}
	public void pull(){
		LogUtils.LOGD(TAG,
				"start do the pull cloud feature config task.");

		try {
			if(upgradeUrl == null || TextUtils.isEmpty(upgradeUrl)){
				LogUtils.LOGD(TAG,
						"upgrade URL is null, exit...");
				return;
			}
			URL url = new URL(upgradeUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30*1000);
			conn.setReadTimeout(30*1000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream();
				// The done message below is logged whatever saveFileFromInput returns.
				saveFileFromInput(mContext.getFilesDir().getAbsolutePath(), CLOUD_FEATURE_CONFIG_SAVE_FILE_NAME, inStream, conn.getContentLength());
				LogUtils.LOGD(TAG,
						"pull the cloud feature config task done.");
			}
			

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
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
	 * Returns true only when the whole stream was copied and flushed. fileSize only feeds the
	 * progress log; for example, a fileSize of 1000 with 1000 bytes read gives 100.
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
				// With a fileSize of 2048, the first 1024-byte chunk gives 50 and is logged as
				// "50%", and the second gives 100.
				int temp = (int) ((100 * progress) / fileSize);
				if (temp % 5 == 0 && temp > lastProgress) {
					LogUtils.LOGD(TAG,
							"[PullCloudFeatureConfigTask::download json] => " + temp * 1
							+ "%");

					lastProgress = temp;
				}
			}
			LogUtils.LOGD(TAG,
					"[PullCloudFeatureConfigTask::download json] => 100%");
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
			try {
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}
}
