package com.cmcm.support;

import android.content.Context;

import java.io.File;

/**
 * The report cache folders: files/&lt;storage name&gt;/&lt;net&gt;, where net 0 holds the records
 * that are sent on any network and net 1 those that wait for Wi-Fi.
 */
public class CacheDirs
{
	/**
	 * Read by Uploader.log, which logs only while this is true.
	 */
	public static boolean DEBUG = false;

	/**
	 * Made on demand; null when it can't be made.
	 */
	public static File getCacheDir(Context context, int net, String storageName)
	{
		File dir = new File(context.getFilesDir(), storageName + "/" + net);
		// isDirectory comes first because mkdirs returns false for a folder that already exists; a
		// plain file in the way gives null.
		return dir.isDirectory() || dir.mkdirs() ? dir : null;
	}

	public static int getCacheFileCount(Context context, int net, String storageName)
	{
		File dir = getCacheDir(context, net, storageName);
		// A folder that can't be made or listed counts as holding 0 files.
		String[] names = dir == null ? null : dir.list();
		return names == null ? 0 : names.length;
	}
}
