package com.cmcm.support;

/**
 * Batch size, server address and upload timeout for a session's BatchReporter.
 */
public class ReportPolicy
{
	/**
	 * The setting (a system property) that names the report server; a run or test here points it
	 * at the stand-in server on this machine. Unset, each caller's own address stays.
	 */
	public static final String URL_SETTING = "cmcm.report.url";

	/**
	 * Used unless URL_SETTING is set.
	 */
	private static final String SERVER_URL = "http://203.0.113.10/c/";

	private final ReportConfigs.Config config;

	public ReportPolicy(ReportConfigs.Config config)
	{
		this.config = config;
	}

	public static String serverUrl(String url)
	{
		// The property is read on every call, so setting it before an upload is enough; no restart
		// is needed.
		return System.getProperty(URL_SETTING, url);
	}

	public int getBatchSize()
	{
		return config.getBatchSize();
	}

	public int getRetainCount()
	{
		return 0;
	}

	/**
	 * The same server for both cache folders.
	 */
	public String getServerUrl(int network)
	{
		return serverUrl(SERVER_URL);
	}

	/**
	 * Connect and read timeout of an upload, in ms.
	 */
	public int getUploadConfig()
	{
		// Used for both the connect and the read timeout, so one request can wait about 30 s for
		// each.
		return 30000;
	}
}
