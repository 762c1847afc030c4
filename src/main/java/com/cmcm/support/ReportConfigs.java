package com.cmcm.support;

/**
 * The settings that a report provider hands to its session: file and pref names, cache limits and
 * the report intervals.
 */
public class ReportConfigs
{
	/**
	 * Each provider supplies one; ReportSession.initialize reads it once and keeps that instance
	 * for the cache folder, the pref name and the batch size.
	 */
	public interface Config
	{
		String getFormatFileName();

		String getControlFileName();

		/** Name of the cache folder under the app's files, also the storage name of CacheDirs. */
		String getCacheDir();

		/** Preferences that keep the reporter's clock. */
		String getPrefName();

		/** Cached files that make the reporter drop the oldest getTrimCount of them. */
		int getMaxCacheSize();

		int getTrimCount();

		/** Cache files posted in one request. */
		int getBatchSize();

		/** Report interval on Wi-Fi. */
		int getMinIntervalMs();

		/** Report interval on a mobile network. */
		int getMaxIntervalMs();
	}
}
