/*
 * Uploads cached report files in the background and keeps a one-shot timer armed so uploads recur.
 * Both tryReport and the timer task go through report, which asks shouldReport whether enough time
 * has passed or enough files have piled up. If so, it stamps the report time on the clock and
 * starts the upload thread, then re-arms the timer with a delay chosen from the network type. The
 * uploading flag, guarded by stateLock, keeps uploads to one thread at a time, and timerLock
 * guards the timer fields. initialize must run first, because the other methods read the fields it
 * sets.
 */
package com.cmcm.support;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

public class BatchReporter
{
	/**
	 * Added to the remaining interval in computeDelay, so the timer fires a little after the
	 * interval has fully elapsed.
	 */
	public static int FLUSH_DELAY_MS = 5000;
	/**
	 * A cache dir holding at least this many files triggers an upload even before the minimum
	 * interval has passed.
	 */
	public static int MIN_BATCH_COUNT = 30;

	/**
	 * Orders entries oldest first by the timestamp parsed from the file name, so a PriorityQueue
	 * built with it polls the oldest file first.
	 */
	public static Comparator<FileEntry> AGE_COMPARATOR = new Comparator<FileEntry>() {
		@Override
		public int compare(FileEntry o1, FileEntry o2) {
			return compareByTime(o1, o2);
		}

		public int compareByTime(FileEntry o1, FileEntry o2) {
			return Long.compare(o1.getTimestamp(), o2.getTimestamp());
		}
	};

	private ReportSession session = null;

	private ReportPolicy policy = null;
	private Uploader uploader = new Uploader();
	private ReportClock clock = null;
	
	private int batchSize = -1;
	private int retainCount = 0;
	private String cacheDir = null;
	private String appKey = null;
	
	/**
	 * True while an upload thread runs; runBatchAsync sets it and that thread's finally block
	 * clears it.
	 */
	private volatile boolean uploading = false;
	private final Object stateLock = new Object();
	
	private Context context = null;
	private Timer timer = null;
	private TimerTask timerTask = null;
	private final Object timerLock = new Object();


	public boolean initialize(ReportSession session, Context context,
			ReportPolicy policy, String appKey, ReportClock clock)
	{
		this.context = context;
		this.policy = policy;
		this.session = session;
		this.batchSize = policy.getBatchSize();
		this.retainCount = policy.getRetainCount();
				
		this.cacheDir = context.getFilesDir().getAbsolutePath() + "/";
		this.cacheDir += session.getConfig().getCacheDir();
			
		this.appKey = appKey;
		this.clock = clock;

		return true;
	}

	/**
	 * Returns without doing anything when the session is missing or disabled, or while an upload
	 * is running; in that case no timer is scheduled here.
	 */
	public void tryReport() {

		if (session != null && session.isEnabled())
		{
			
			synchronized (stateLock) {
				if (uploading)
					return;
			}
			

			report();
		}
	}

	/**
	 * Whatever shouldReport decides, scheduleTimer runs at the end, so a skipped report is retried
	 * when the timer fires.
	 */
	protected void report()
	{
		if (shouldReport()) {
			synchronized (stateLock) {
				// only one uploader to upload files to server
				if (!uploading) {
					if (clock != null)
						clock.setLastReportTime(System.currentTimeMillis());

					runBatchAsync();
				}
			}

			cancelTimer();
		}

		scheduleTimer();
	}

	/**
	 * Reports at once when at least the minimum interval has passed since the last report. Inside
	 * the interval it reports only if cache dir 0 or 1 holds MIN_BATCH_COUNT or more files. With
	 * no clock, the elapsed time counts as zero, so only the file count decides.
	 */
	private boolean shouldReport() {
		boolean bRet = true;
		long now = System.currentTimeMillis();
		long lastUpload = now;
		if (clock != null)
			lastUpload = clock.getLastReportTime();
		
		if (now - lastUpload < session.getConfig().getMinIntervalMs())
		{
			bRet = false;
			for (int i = 0; i < 2; ++ i)
			{
				if (CacheDirs.getCacheFileCount(context, i, session.getConfig().getCacheDir()) >= MIN_BATCH_COUNT) {
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}

	/**
	 * Does nothing while a timer already exists, so repeated calls never stack timers. A negative
	 * delay from computeDelay leaves no timer at all.
	 */
	private void scheduleTimer() {

		if (timer == null)
		{

			long delay = computeDelay();
			if (delay >= 0)
			{
				synchronized (timerLock) {
					timer = new Timer();
					timerTask = new TimerTask() {
						@Override
						public void run() {
							// The task drops its own timer first so that the scheduleTimer calls
							// that follow can create a fresh one. The explicit scheduleTimer keeps
							// the cycle going when tryReport returns early; otherwise the timer
							// that report has already made turns it into a no-op.
							cancelTimer();
							tryReport();
							scheduleTimer();
						}
					};	
					
					timer.schedule(timerTask, delay);
				}
				
			}
		}

	}


	/**
	 * Network code 2 uses the minimum interval and codes 4, 8 and 16 use the maximum interval. Any
	 * other code returns -1, meaning no timer. Example: a maximum interval of 60000 with 20000 ms
	 * since the last report gives 60000 - 20000 + 5000 = 45000. A non-positive result keeps the
	 * plain interval.
	 */
	private long computeDelay()
	{
		long delay = -1;

		int uploadNet = NetUtils2.getNetworkType(context);
		if (uploadNet == 2)
			delay = session.getConfig().getMinIntervalMs();
		else if (uploadNet == 4 || uploadNet == 8 || uploadNet == 16)
			delay = session.getConfig().getMaxIntervalMs();
		else
			return delay;

		long now = System.currentTimeMillis();
		long span = clock == null ? 0 : now - clock.getLastReportTime();
		long realdelay = delay - span + FLUSH_DELAY_MS;
		if (realdelay > 0)
			delay = realdelay;
		return delay;
	}
	

	/**
	 * Cancels the pending task and the timer and nulls both, so the next scheduleTimer sees no
	 * timer and builds a new one.
	 */
	private void cancelTimer() {
		
		if (CacheDirs.DEBUG) Log.d("KSupport", "clear batch timer");
		
		synchronized (timerLock) {
			if (timerTask != null)
			{
					timerTask.cancel();
					timerTask = null;
			}
			
			if (timer != null)
			{
					timer.purge();
					timer.cancel();
					timer = null;
			}
		}
		

	}


	private String getUploadUrl(int network)
	{
		if (policy == null) return null;
		
		return policy.getServerUrl(network);
	}

	
	/**
	 * The flag is set before the thread starts, so a tryReport that arrives meanwhile already sees
	 * an upload in progress.
	 */
	private void runBatchAsync() {
		
		synchronized (stateLock) {
			uploading = true;
		}
		
		new Thread() {
			public void run() {
				try {
					Uploader.log(" BATCH REPORTER STARTED ........"); 

					int res = 0;
					
					// Cache dir 0 is handled first, then dir 1. A result of -1 stops the loop, so
					// the remaining dir waits for a later run.
					for (int net = 0; net < 2; ++net)
					{
						trimOldFiles(net);
						
						// the second cache dir is only uploaded over wifi
						if (net != 0 && !NetUtils2.isWifiConnected(context))
							continue;
						
						File dir = CacheDirs.getCacheDir(context, net, session
								.getConfig().getCacheDir());
						File[] files = dir == null ? null : dir.listFiles();
						if (files == null
								|| files.length == 0)
							continue;
						
						Uploader.log(" -> ICH DIR : " + dir.getAbsolutePath()); 
						
						if (session != null && session.isEnabled())
						{
							if (session.isTestMode()) {
								res = uploader.upload(
										ReportPolicy.serverUrl("http://203.0.113.10/c/"),
										files, policy.getUploadConfig(),
										appKey, batchSize, cacheDir,
										retainCount, session.getUploadContext());
							} else {
								res = uploader.upload(
										getUploadUrl(net),
										files, policy.getUploadConfig(),
										appKey, batchSize, cacheDir,
										retainCount, session.getUploadContext());
							}
						} else {
							res = -1;
						}

						if (res == -1)
							break;
					}

				} finally {
					// Runs even if an upload throws, so a failed thread never leaves uploading
					// stuck at true.
					synchronized (stateLock) {
						uploading = false;
					}
				}
			}
		}.start();
	}

	/**
	 * Acts only once the dir's entry count reaches the configured maximum cache size. It then
	 * deletes up to trimCount of the oldest regular files. Example: with a maximum of 100, 120
	 * entries and a trim count of 20, the 20 oldest files are removed.
	 */
	void trimOldFiles(int net) {

		File dir = CacheDirs.getCacheDir(context, net, session.getConfig().getCacheDir());
		if (dir == null)
			return;
		File[] files = dir.listFiles();
		if (files != null && files.length >= session.getConfig().getMaxCacheSize()) {
			PriorityQueue<FileEntry> entrys = new PriorityQueue<FileEntry>(
					session.getConfig().getMaxCacheSize(), AGE_COMPARATOR);
			for (File file : files) {
				if (file.isFile()) {
					// The age used for ordering comes from the file name, not from the file's
					// modification time.
					long timestamp = Uploader.parseTimestamp(file.getName());
					entrys.add(new FileEntry(timestamp, file));
				}
			}

			int trimCount = session.getConfig().getTrimCount();	// number of files to be removed
			for (int i = trimCount; i > 0; --i) {
				FileEntry entry = entrys.poll();
				// Fewer files than trimCount: stops once the queue is empty.
				if (entry == null)
					return;

				entry.getFile().delete();
			}
		}
	}
	
	public class FileEntry {
		
		public FileEntry(long t, File f)
		{
			timestamp = t;
			file = f;
		}
		
		private long timestamp;
		private File file;
		
		public long getTimestamp() {
			return timestamp;
		}
		
		public File getFile() {
			return file;
		}
		
	}
}
