package com.cmcm.support;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Posts cached report files to the report server.
 */
public class Uploader
{
	public static void log(String msg)
	{
		if (CacheDirs.DEBUG) Log.d("KSupport", msg);
	}

	/**
	 * The time in a cache file's name, "&lt;millis&gt;_&lt;n&gt;"; 0 for any other name.
	 */
	public static long parseTimestamp(String name)
	{
		try {
			// A name without '_' makes substring throw; the 0 then sorts such files first.
			// "1000_3" gives 1000.
			return Long.parseLong(name.substring(0, name.indexOf('_')));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Posts the files oldest first, batchSize to a request, as text: the upload context on the first
	 * line, then each file's record. A file is deleted once the server has answered 200 for it; the
	 * others stay in the cache (cacheDir and retainCount leave them be) for the next round.
	 *
	 * @return the number of files sent, or -1 when a request fails
	 */
	public int upload(String url, File[] files, int timeoutMs, String appKey, int batchSize,
			String cacheDir, int retainCount, String uploadContext)
	{
		// A copy, because sorting the list from Arrays.asList would reorder the caller's array.
		List<File> sorted = new ArrayList<File>(Arrays.asList(files));
		Collections.sort(sorted, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// The sort is stable and compares only the time, so files of the same millisecond
				// keep the order in which they were listed, not their _n order.
				return Long.compare(parseTimestamp(f1.getName()), parseTimestamp(f2.getName()));
			}
		});

		int sent = 0;
		// batchSize must be above 0, or start never advances. 7 files with a batch of 3 go as 3, 3
		// and 1.
		for (int start = 0; start < sorted.size(); start += batchSize)
		{
			List<File> batch = sorted.subList(start, Math.min(sorted.size(), start + batchSize));
			try {
				StringBuilder body = new StringBuilder(uploadContext).append('\n');
				for (File file : batch)
					body.append(read(file)).append('\n');

				HttpURLConnection conn = (HttpURLConnection) new URL(url + "?appkey=" + appKey).openConnection();
				conn.setConnectTimeout(timeoutMs);
				conn.setReadTimeout(timeoutMs);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
				int code = conn.getResponseCode();
				// A failing batch returns -1 even though the batches before it were already
				// deleted, so -1 does not tell how many went.
				conn.disconnect();
				log(" -> POST " + url + " : " + code);
				if (code != HttpURLConnection.HTTP_OK)
					return -1;
			} catch (IOException e) {
				log(" -> POST " + url + " failed: " + e);
				return -1;
			}

			for (File file : batch)
				file.delete();
			sent += batch.size();
		}
		return sent;
	}

	private static String read(File file) throws IOException
	{
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			// The whole file is held in memory; readFully throws if the file got shorter after
			// length was read.
			byte[] data = new byte[(int) file.length()];
			in.readFully(data);
			return new String(data, "UTF-8");
		} finally {
			in.close();
		}
	}
}
