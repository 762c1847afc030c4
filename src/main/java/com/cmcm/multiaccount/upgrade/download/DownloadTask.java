/*
 * Downloads one file for a DownloadBean. start() runs a background thread that probes the URL over
 * HTTP, following 301/302 redirects and picking a direct or proxy route, and reads the total size
 * and an optional MD5 header. It then checks whether the temporary file or the final file is
 * already complete; if so it finishes after an MD5 check, and otherwise it resets or resumes
 * progress and hands a DownloadPart to a DownloadThread via reallyDownload(). pause() and
 * stopTask() signal the tracked threads, and taskFinished() removes a thread when it reports its
 * end. All outcomes reach the caller through DownloadTaskListener callbacks, so setListener must
 * be called before start or resume.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.net.Uri;

import com.cmcm.multiaccount.upgrade.util.Commons;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetUtils;
import com.cmcm.support.util.FileMd5;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the thread listener so that each DownloadThread it starts can report back through
 * taskFinished.
 */
public class DownloadTask implements DownloadThread.IDownloadThreadListener {

	public static final int MAX_RETRY_COUNT = 3;
	private static final String TAG = "DownloadTask";
	public DownloadBean mBean;
	public DownloadTaskListener mListener;
	public Object mFileLocker = new Object();
	/**
	 * reallyDownload only starts a worker while this is false; when it is true, that method does
	 * nothing.
	 */
	public boolean mMulThread = false;
	public File mDownloadTmpFile;
	public RandomAccessFile mRandomFile;
	/**
	 * Holds the workers started by reallyDownload; pause and stopTask walk this list, and
	 * taskFinished removes entries from it.
	 */
	private ArrayList<DownloadThread> mThreads = new ArrayList<DownloadThread>();
	public int mRetryCount = 0;
	/**
	 * Holds the server's MD5 header from the latest start; null makes checkMd5 accept any file.
	 */
	private String mMd5;
	public boolean mMd5Checked = false;
	private Context mContext;

	public DownloadTask(DownloadBean apkBean, Context context) {
		mBean = apkBean;
		mContext = context;
	}

	public interface DownloadTaskListener {
		/**
		 * download pause
		 */
		public void onPause(DownloadBean bean);

		/**
		 * download resumed, the task state turn from pause to resume
		 */
		public void onResume(DownloadBean bean);

		/**
		 * download task stoped
		 */
		public void onStop(DownloadBean bean);

		/**
		 * download process changed
		 */
		public void onUpdateProcess(DownloadBean bean);

		/**
		 * download task finished
		 */
		public void onFinished(DownloadBean bean);

		/**
		 * download task failed
		 * 
		 * @param errorcode
		 */
		public void onError(DownloadBean bean, int errorcode);

		public void onWait(DownloadBean bean);

		public void onStart(DownloadBean bean);

		public void onRestoreDownload(DownloadBean bean);

		boolean onCheckSdcard(DownloadBean bean);

	}

	public void setListener(DownloadTaskListener listener) {
		mListener = listener;
	}

	public boolean downloadNow() {
		return mBean.mDownloadNow;
	}

	/**
	 * Returns false if either argument is null, so a null url never matches, even against a bean
	 * whose url is null.
	 */
	public boolean isEqual(String url, String path) {
		if (null != url && null != path) {
			return url.equals(mBean.mUrl) && path.equals(mBean.mPath);
		}
		return false;
	}

	private void reallyDownload() {
		if (!mMulThread) {
			LogUtils.LOGD(TAG, "reallyDownload runable.run()");
			// Builds a single piece that begins at mStartPos, with mTotleSize as its length: the
			// full size, not the bytes still missing.
			DownloadPart dpart = new DownloadPart();
			// the start pos of the downloading piece of the task
			dpart.mStartPos = mBean.mStartPos;
			// the length of the downloading piece of the task
			dpart.mContentLen = mBean.mTotleSize;
			LogUtils.LOGD(TAG, "reallyDownload runable.run()  2");

			DownloadThread dthread = new DownloadThread(this, mContext, this,
					dpart);

			dthread.setName(DownloadThread.class.getName());
			mThreads.add(dthread);
			LogUtils.LOGD(TAG, "reallyDownload runable.run()  3");

			dthread.start();
			LogUtils.LOGD(TAG, "reallyDownload runable.run()  4");
		}
	}

	/**
	 * The why argument is used only in the log; resume adds its own tag to it. Every callback from
	 * this flow runs on the new thread, not on the caller's thread.
	 */
	public void start(String why) {
		LogUtils.LOGD("MainActivity",
				"[DownloadTask.start] source="
						+ why);
		Thread task = new Thread() {
			public void run() {
				LogUtils.LOGD(TAG, "task.run 0");
				super.run();

				// onStart fires before any network work, so the listener sees it even when the
				// connection then fails with error 1.
				mListener.onStart(mBean);
				HttpURLConnection httpconn = null;
				try {
					LogUtils.LOGD(TAG, "task.run 1");

					httpconn = openConnection(mBean.mUrl);
					LogUtils.LOGD(TAG, "task.run 2");
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Runs when openConnection throws or returns null: it reports error 1 and ends
					// the thread.
					if (null == httpconn) {
						mListener.onError(mBean, 1);
						return;
					}
				}
				LogUtils.LOGD(TAG, "task.run 3");

				int responseCode = 0;
				try {
					// openConnection has already read the status code, so this returns the code of
					// the final connection in any redirect chain.
					responseCode = httpconn.getResponseCode();
				} catch (IOException e) {

					e.printStackTrace();
					httpconn.disconnect();
					mListener.onError(mBean, 1);
					return;
				}catch(Exception e){
				    e.printStackTrace();
				    httpconn.disconnect();
                    mListener.onError(mBean, 1);
                    return;
				}
				LogUtils.LOGD(TAG, "task.run 4");

				AsrFilter filter = new AsrFilter();

				// Any status outside 2xx fails here with code 1, including a 307 redirect, which
				// openConnection does not follow.
				if (!String.valueOf(responseCode).startsWith("2")) {
					httpconn.disconnect();
					mListener.onError(mBean, 1);
					return;
				}

				LogUtils.LOGD(TAG, "task.run 5");

				// Error 5 is reported when AsrFilter flags the response's content type.
				if (filter.isAsrResponse(httpconn.getContentType())) {

					LogUtils.LOGD(TAG, "task.run 5 0");

					httpconn.disconnect();
					mListener.onError(mBean, 5);
					return;
				}

				LogUtils.LOGD(TAG, "task.run 6");

				long content_length = 0l;
				String value = null;
				try {
					value = httpconn.getHeaderField("content-range");
					LogUtils.LOGD(TAG, "0 content_length:" + value);

					// Because the probe requests only the last byte, a 206 reply has a
					// Content-Length of 1, so the total comes from the part after the slash. For
					// example, "bytes 1048575-1048575/1048576" yields 1048576.
					if (null != value) {
						int pos = value.indexOf("/");
						if (pos >= 0) {
							content_length = Commons.parseLong(
									value.substring(pos + 1, value
											.length()), httpconn
											.getContentLength());
							LogUtils.LOGD(TAG,
									"1 content_length:" + content_length);
						} else {
							content_length = httpconn.getContentLength();
							LogUtils.LOGD(TAG,
									"2 content_length:" + content_length);
						}
					} else {
						content_length = httpconn.getContentLength();
						LogUtils.LOGD(TAG, "3 content_length:"
								+ content_length);
					}

					// The MD5 header is optional; when it is absent, mMd5 becomes null and both
					// completion checks pass.
					mMd5 = httpconn.getHeaderField("MD5");
					LogUtils.LOGD(TAG, "MD5:" + mMd5);

					mBean.mTotleSize = content_length;
					// This sets a JVM-wide property, so keep-alive is disabled for every later
					// connection in the process, not only this one.
					System.setProperty("http.keepAlive", "false");
					mDownloadTmpFile = new File(mBean.getBakPath());
					// A missing temporary file has length 0, so a reported total of 0 takes the
					// finished branch.
					long dl_file_length = mDownloadTmpFile.length();
					{

						// finished the donwload,using rename to implement
						if (dl_file_length == mBean.mTotleSize) {
							LogUtils.LOGD(TAG, "task.run 6  0");

							DownloadTask.this.rename();
							mBean.mDownloadSize = mBean.mTotleSize;
							if (checkMd5(mBean.mPath)) {
								mBean.setDlState(5);
								mListener.onFinished(mBean);
							} else {
								mListener.onError(mBean, 7);
							}

						} else {
						    // A temporary file longer than the reported total cannot belong to
						    // this download, so all its files and counters are dropped.
						    if(dl_file_length > mBean.mTotleSize){
						        DownloadTask.this.deleteFile();
						    }
							File dlfile = new File(mBean.mPath);
							// The final file already has the full size, so it is only verified and
							// no download starts.
							if (dlfile.length() == mBean.mTotleSize) {
								LogUtils.LOGD(TAG, "task.run 6  1");

								mBean.mDownloadSize = mBean.mTotleSize;
								if (checkMd5(mBean.mPath)) {
									LogUtils.LOGD(TAG, "task.run 6  2");

									mBean.setDlState(5);
									mListener.onFinished(mBean);
								} else {
									LogUtils.LOGD(TAG, "task.run 6  3");

									mListener.onError(mBean, 7);
								}
							} else {
								LogUtils.LOGD(TAG, "task.run 6  4");

								// A final file of the wrong size is deleted before downloading
								// again.
								dlfile.delete();

								// A 200 reply means the server ignored the Range header, so
								// progress restarts from zero.
								if (responseCode == HttpURLConnection.HTTP_OK) { // reset download
															// length
									LogUtils.LOGD(TAG, "task.run 6  5");

									mBean.mDownloadSize = 0;
									mBean.mStartPos = 0;
									mListener.onUpdateProcess(mBean);
									DownloadTask.this.deleteFile(); // 删除文件和清除已下载的数据

								} else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
									LogUtils.LOGD(TAG, "task.run 6  6");

									mBean.mDownloadSize = mBean
											.readDwonloadSize();
									mBean.mStartPos = mBean.mDownloadSize;

									if (mBean.mDownloadSize > mBean.mTotleSize) {
										LogUtils.LOGD(TAG, "task.run 6  7");

										DownloadTask.this.deleteFile();
									}

									if (mBean.mDownloadSize != dl_file_length) {
										LogUtils.LOGD(TAG, "task.run 6  8");

										DownloadTask.this.deleteFile();
									}

									mListener.onRestoreDownload(mBean);
								}
								File parentFile = mDownloadTmpFile
										.getParentFile();
								if (!parentFile.exists()) {
									parentFile.mkdirs();
								}
								if (!mDownloadTmpFile.exists()) {
									LogUtils.LOGD(TAG, "task.run 6  9");

									mDownloadTmpFile.createNewFile();
								}
								// The probe connection is closed before the worker starts, and
								// httpconn is set to null so the finally block does not disconnect
								// it a second time.
								if (httpconn != null) {
									httpconn.disconnect();
									httpconn = null;
								}
								// The worker starts only when onCheckSdcard returns false. When it
								// returns true, no download starts and this flow sends no further
								// callback.
								if (mListener.onCheckSdcard(mBean)) {
									LogUtils.LOGD(TAG, "task.run 6  10");
								} else {
									reallyDownload();
								}
							}

						}
						LogUtils.LOGD(TAG, "task.run 7");
					}
				} catch (IOException e) {
					e.printStackTrace();
					mListener.onError(mBean, 3);
				} catch (Exception ex) {
					ex.printStackTrace();
					mListener.onError(mBean, 1);
				} finally {
					if (null != httpconn) {
						httpconn.disconnect();
					}
				}
				LogUtils.LOGD(TAG, "task.run 8");

			}

		};
		task.setName(DownloadTask.class.getName());
		task.start();
	}

	/**
	 * Returns false without starting anything when the state is 3, 12 or 1. Because state 1 is set
	 * before start, a second resume call returns false until something changes the state.
	 */
	public boolean resume(String why) {
		int state = mBean.getDlState();
		LogUtils.LOGD(TAG, "downloadtask resume:" + state);
		// check state
		if (state == 3
				|| state == 12
				|| state == 1)
			return false;

		// change state
		mBean.setDlState(1);
		// notify
		mListener.onResume(mBean);
		// queue
		mListener.onWait(mBean);
		// start now
		start(why + "&&[DownloadTask.resume]");
		return true;
	}

	/**
	 * Only asks each worker to pause; it neither interrupts nor waits for them, and it always
	 * returns true after setting state 7.
	 */
	public boolean pause() {
		LogUtils.LOGD(TAG, "downloadtask pause 1");

		int nCount = mThreads.size();
		for (int i = 0; i < nCount; i++) {
			DownloadThread dl_thread = mThreads.get(i);
			dl_thread.pauseTask();
		}
		LogUtils.LOGD(TAG, "downloadtask pause 2");

		mBean.setDlState(7);
		// notify
		mListener.onPause(mBean);

		return true;
	}

	/**
	 * Unlike pause, this also interrupts live workers. onStop is skipped when the state is 5,
	 * which the start flow sets after a successful finish.
	 */
	public void stopTask() {
		if (null != mThreads) {
			int threadcount = mThreads.size();
			for (int i = 0; i < threadcount; i++) {
				DownloadThread thread = mThreads.get(i);
				if (null != thread) {
					thread.pauseTask();
					if (thread.isAlive()) {
						thread.interrupt();
					}
				}
			}
		}

		if (5 != mBean.getDlState()) {
			mBean.setDlState(7);
			mListener.onStop(mBean);
		}
	}

	private void dumpHttpConnection(HttpURLConnection httpconn) {
		Map<String, List<String>> map = httpconn.getHeaderFields();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			String key = entry.getKey();
			List<String> vls = entry.getValue();
			LogUtils.LOGD(TAG, "key : " + key);
			int tsize = vls.size();
			for (int i = 0; i < tsize; ++i) {
				LogUtils.LOGD(TAG, key + " : " + vls.get(i));
			}
		}
	}

	/**
	 * Connects directly when the network type is 1 or no CWWAP connection is reported. Otherwise
	 * it goes through an HTTP proxy: for type 2 the default proxy is used; in other cases the host
	 * falls back from the context's proxy, to the default proxy, to the URL's host, and the port
	 * falls back from the context's proxy, to the default port, to the URL's port.
	 */
	private HttpURLConnection openConnection(String httpurl) throws Exception {
		URL url = new URL(httpurl);

		HttpURLConnection httpconn = null;
		if (NetUtils.getNetWorkType(mContext) == 1
				|| !NetUtils.isCWWAPConnect(mContext)) {
			// direct connection
			httpconn = (HttpURLConnection) url.openConnection();
			httpconn.setConnectTimeout(45000);
			httpconn.setReadTimeout(45000);
		} else {
			Proxy proxy;
			if (NetUtils.getNetWorkType(mContext) == 2) {
				String proxyHost = android.net.Proxy.getDefaultHost();
				int proxyPort = android.net.Proxy.getDefaultPort();
				SocketAddress proxyAddr = new InetSocketAddress(proxyHost,
						proxyPort);
				proxy = new Proxy(java.net.Proxy.Type.HTTP, proxyAddr);
			} else {
				String host = android.net.Proxy.getHost(mContext);
				int port = android.net.Proxy.getPort(mContext);
				if (host == null) {
					host = android.net.Proxy.getDefaultHost();
				}

				Uri urii = Uri.parse(httpurl);
				if (host == null) {
					host = urii.getHost();
				}
				if (-1 == port) {
					port = android.net.Proxy.getDefaultPort();
				}
				if (-1 == port) {
					port = urii.getPort();
				}

				SocketAddress proxyAddr = new InetSocketAddress(host, port);
				proxy = new Proxy(java.net.Proxy.Type.HTTP, proxyAddr);
			}
			httpconn = (HttpURLConnection) url.openConnection(proxy);
			httpconn.setRequestProperty("User-Agent", "cmcm");
			httpconn.setConnectTimeout(60000);
			httpconn.setReadTimeout(60000);
			httpconn.setChunkedStreamingMode(40 * 1024);
		}

		// Automatic redirects are off because 301 and 302 replies are followed below by calling
		// this method again with the Location header.
		httpconn.setInstanceFollowRedirects(false);
		// setRequestProperty replaces an earlier value, so "NetFox" is the User-Agent sent on both
		// routes.
		httpconn.setRequestProperty("User-Agent", "NetFox");
		// A suffix range asks for only the last byte, so the probe does not transfer the body.
		httpconn.setRequestProperty("Range", "bytes=-1");
		httpconn.setDoInput(true);

		int responseCode = httpconn.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
			String location = httpconn.getHeaderField("location");
			LogUtils.LOGD(TAG, "302:" + location);
			httpconn = openConnection(location);
		}
		return httpconn;
	}

	/**
	 * Deletes any existing final file and its .cfg side file before moving the temporary file onto
	 * the final path.
	 */
	public void rename() {
		// remove the old file
		File dl_file = new File(mBean.mPath);
		dl_file.delete();
		File cfgFile = new File(mBean.mPath + ".cfg");
		// remove the cfg file
		cfgFile.delete();
		mDownloadTmpFile.renameTo(dl_file);
	}

	/**
	 * If hashing throws, md5 stays null and the check fails. The comparison is an exact,
	 * case-sensitive string match.
	 */
	public boolean checkMd5(String filepath) {
		if (null == mMd5) {
			return true;
		}
		File file = new File(filepath);
		String md5 = null;
		try {
			md5 = FileMd5.getMd5(file);
			LogUtils.LOGD(TAG, "md5:" + md5);
		} catch (Exception e) {
			e.printStackTrace();
		}

		LogUtils.LOGD(TAG, "server md5:" + mMd5);
		LogUtils.LOGD(TAG, "dl file md5:" + md5);
		if (!mMd5.equals(md5)) {
			return false;
		}

		return true;
	}

	/**
	 * Called by a DownloadThread when it ends, so pause and stopTask no longer signal it.
	 */
	@Override
	public void taskFinished(DownloadThread adownloadthread) {
		mThreads.remove(adownloadthread);
	}

	/**
	 * Removes the temporary, .cfg and final files; File.delete just returns false for a file that
	 * is absent. It then resets the counters so the next worker starts at byte 0.
	 */
	public void deleteFile() {
		File[] files = { new File(mBean.getBakPath()),
				new File(mBean.mPath + ".cfg"), new File(mBean.mPath) };
		for (File file : files) {
			file.delete();
		}
		mBean.mDownloadSize = 0;
		mBean.mStartPos = 0;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("url=" + mBean.mUrl).append(",");
		builder.append("taskId=" + mBean.mTaskId).append(",");
		builder.append("savePath=" + mBean.mPath);
		builder.append("]");
		return builder.toString();
	}
}
