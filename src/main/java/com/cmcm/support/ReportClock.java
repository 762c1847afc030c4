package com.cmcm.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The time of the last report, kept in the config's preferences so that it outlives the process;
 * 0 before the first report.
 */
public class ReportClock
{
	private final SharedPreferences prefs;

	public ReportClock(Context context, String prefName)
	{
		prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	public long getLastReportTime()
	{
		// 0 until the first setLastReportTime.
		return prefs.getLong("last_report_time", 0);
	}

	public void setLastReportTime(long time)
	{
		// commit writes before it returns, so a crash right after it still keeps the time; its
		// result is not checked.
		prefs.edit().putLong("last_report_time", time).commit();
	}
}
