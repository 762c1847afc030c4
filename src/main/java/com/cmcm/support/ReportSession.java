package com.cmcm.support;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One provider's reporting: records are cached as files in CacheDirs, and its BatchReporter
 * uploads them.
 */
public class ReportSession
{
	private ReportProvider provider = null;
	private ReportConfigs.Config config = null;
	private BatchReporter reporter = null;
	private String uploadContext = null;
	private int sequence = 0;

	public boolean initialize(ReportProvider provider)
	{
		Context context = provider.getContext();
		// On either failure the session stays disabled: reporter stays null and report returns
		// false.
		if (context == null || provider.getConfig() == null)
			return false;

		this.provider = provider;
		this.config = provider.getConfig();
		// Built once, so the SDK level and model in every upload are those at initialize.
		this.uploadContext = "appid=" + provider.getAppId() + "&pkg=" + context.getPackageName()
				+ "&sdk=" + Build.VERSION.SDK_INT + "&model=" + Build.MODEL;
		BatchReporter batchReporter = new BatchReporter();
		if (!batchReporter.initialize(this, context, new ReportPolicy(config), provider.getAppId(),
				new ReportClock(context, config.getPrefName())))
			return false;
		// Assigned only after a successful initialize, so isEnabled is true only with a working
		// reporter.
		reporter = batchReporter;
		return true;
	}

	public ReportConfigs.Config getConfig()
	{
		return config;
	}

	public boolean isEnabled()
	{
		return reporter != null;
	}

	/**
	 * The provider's flag (the statistics callback's debug flag) sends the uploads to the test
	 * address.
	 */
	public boolean isTestMode()
	{
		// A null flag counts as off.
		return Boolean.TRUE.equals(provider.isDebug());
	}

	/**
	 * The first line of each upload: who sends it.
	 */
	public String getUploadContext()
	{
		return uploadContext;
	}

	/**
	 * Caches one record, "&lt;key&gt;\t&lt;value&gt;", in a file named by its time (written beside
	 * the folder, then moved in whole), and lets the reporter upload.
	 */
	public boolean report(String key, String value)
	{
		if (!isEnabled())
			return false;

		File dir = CacheDirs.getCacheDir(provider.getContext(), 0, config.getCacheDir());
		if (dir == null)
			return false;

		String name;
		// The counter under the lock gives two records from the same millisecond distinct names,
		// e.g. "<ms>_4" and "<ms>_5"; only the part before '_' is used for ordering.
		synchronized (this) {
			name = System.currentTimeMillis() + "_" + (sequence++);
		}
		// Written in the storage folder above the net folder, so a listing of the net folder never
		// shows a half-written record.
		File tmp = new File(dir.getParentFile(), name);
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write((key + "\t" + value).getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Uploader.log("cache " + key + " failed: " + e);
			// Removes the partial file so it is not left behind.
			tmp.delete();
			return false;
		}
		boolean cached = tmp.renameTo(new File(dir, name));

		// Runs even when the rename failed, so records cached earlier still go out.
		reporter.tryReport();
		return cached;
	}
}
