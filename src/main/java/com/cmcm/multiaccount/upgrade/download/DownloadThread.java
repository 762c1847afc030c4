/*
 * Downloads one byte range of a file over HTTP into a temp file held by a DownloadTask, and
 * reports progress and the result through the task's listener. run takes the task's file lock,
 * then openConnection picks direct or proxied access, sends the Range header and follows 301/302
 * redirects itself. The response is checked for a 2xx code and by AsrFilter. Bytes are then
 * written at mPartInfo.mStartPos through the task's RandomAccessFile. When the counted bytes reach
 * the total, the file is renamed and its MD5 checked. pauseTask and resumeTask only flip a flag
 * that run reads before starting and after each read.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.net.Uri;

import com.cmcm.multiaccount.upgrade.util.Commons;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 
 * 下载端任务
 * 
 * 
 */
public class DownloadThread extends Thread {
	private final static String TAG = "DownloadThread";

	/**
	 * Read buffer of 50 KiB, so each write to the file covers at most this many bytes.
	 */
	private static final int BUFFER_SIZE = 50 * 1024;

	private IDownloadThreadListener mDownloadThreadListener;
	private DownloadTask mTask;
	private Context mContext;
	/**
	 * Byte range this thread owns; mStartPos is advanced as bytes are written, so a later
	 * connection asks for the remainder.
	 */
	public DownloadPart mPartInfo;
	/**
	 * Set from other threads by pauseTask and resumeTask, and read only inside run.
	 */
	private boolean mPause = false;

	public DownloadThread(DownloadTask task, Context context, IDownloadThreadListener listener, DownloadPart partinfo) {
		this.mTask = task;
		this.mContext = context;
		this.mDownloadThreadListener = listener;
		this.mPartInfo = partinfo;
	}

	/**
	 * @return HttpURLConnection url地址链接
	 */
	private HttpURLConnection openConnection(String url) throws Exception {
		// Each redirect hop calls this method again, so proxy choice, timeouts and headers are
		// applied anew to the new URL.
		HttpURLConnection conn = null;
		URL netUrlIns = new URL(url);
		int netWorkTpe = NetUtils.getNetWorkType(mContext);
		// A proxy is used only when NetUtils reports a network type other than 1 and
		// isCWWAPConnect is true; type 2 takes the default proxy host and port directly.
		if (netWorkTpe != 1 && NetUtils.isCWWAPConnect(mContext)) {

			Proxy proxy = null;
			if (NetUtils.getNetWorkType(mContext) == 2) {
				String proxyhost = android.net.Proxy.getDefaultHost();
				int port = android.net.Proxy.getDefaultPort();
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, port));
			} else {
				// Host is taken from the context, then the default, then the URL's own host; port
				// follows the same order, with -1 meaning unset.
				String proxyHost = android.net.Proxy.getHost(mContext);
				int port = android.net.Proxy.getPort(mContext);
				// 回退到默认代理主机
				if (proxyHost == null) {
					proxyHost = android.net.Proxy.getDefaultHost();
				}
				Uri uri = Uri.parse(url);

				if (proxyHost == null) {
					proxyHost = uri.getHost();
				}

				if (-1 == port) {
					port = android.net.Proxy.getDefaultPort();
				}

				if (-1 == port) {
					port = uri.getPort();
				}

				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
			}
			conn = (HttpURLConnection) netUrlIns.openConnection(proxy);
			conn.setRequestProperty("User-Agent", "NetFox");
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			// Chunked streaming mode and the "NetFox" agent are set only on the proxied path; the
			// agent is overwritten just below.
			conn.setChunkedStreamingMode(40960);
		} else {
			conn = (HttpURLConnection) netUrlIns.openConnection();
			conn.setConnectTimeout(45000);
			conn.setReadTimeout(45000);
		}
		// Automatic redirects are off so the Range header is sent again on each hop below.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("User-Agent", "cmcm");
		// Example: mStartPos 1000 and mContentLen 500 give "bytes=1000-1500".
		conn.setRequestProperty("Range", "bytes=" + mPartInfo.mStartPos + "-" + (mPartInfo.mContentLen + mPartInfo.mStartPos));
		conn.setDoInput(true);
		// This call sends the request, so a failed connection throws here and reaches the caller.
		int code = conn.getResponseCode();
		if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM) {
			url = conn.getHeaderField("location");
			LogUtils.LOGD(TAG, "302:" + url);
			conn = openConnection(url);
		}

		return conn;
	}

	@Override
	public synchronized void run() {
		super.run();
		synchronized (mTask.mFileLocker) {

			LogUtils.LOGD(TAG, "utils download thread.run 0");
			// A pause before start returns without calling taskFinished.
			if (mPause) {
				LogUtils.LOGD(TAG, "utils download thread.run 0 1");
				return;
			}
			InputStream is = null;
			HttpURLConnection conn = null;
			try {
				conn = openConnection(mTask.mBean.mUrl);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// A failed openConnection leaves conn null. Every return in this finally block
				// reports onError and skips taskFinished.
				if (null == conn) {
					LogUtils.LOGD(TAG, "utils download thread.run 0  1");
					mTask.mListener.onError(mTask.mBean, 1);
					return;
				}

				int responseCode=0;

                try {
                    responseCode = conn.getResponseCode();
                }catch(IOException e) {
                    LogUtils.LOGD(TAG, "utils download thread.run 0  2");
                    e.printStackTrace();
                    conn.disconnect();
                    mTask.mListener.onError(mTask.mBean, 1);
                    return;
                }

                AsrFilter filter = new AsrFilter();
                // Only codes starting with "2" pass, for example 200 or 206.
                if(!String.valueOf(responseCode).startsWith("2")){
                    LogUtils.LOGD(TAG, "utils download thread.run 0  3");
                    conn.disconnect();
                    mTask.mListener.onError(mTask.mBean, 1);
                    return;

                }if(filter.isAsrResponse(conn.getContentType())) {
                    LogUtils.LOGD(TAG, "utils download thread.run 0  4");
                    conn.disconnect();
                    mTask.mListener.onError(mTask.mBean, 5);
                    return;
				}
			}
			
			try {
				LogUtils.LOGD(TAG, "utils download thread.run 1");
				// For "bytes 0-99/2048" the text after "/" gives a total of 2048.
				// Commons.parseLong is given conn.getContentLength() as its second argument.
				String contentRange = conn.getHeaderField("content-range");
				long contentLength;
				if (contentRange != null) {
					int idx = contentRange.indexOf("/");
					if (idx >= 0) {
						contentLength = Commons.parseLong(contentRange.substring(idx + 1, contentRange.length()), conn.getContentLength());
						LogUtils.LOGD(TAG, "1 content_length:" + contentLength);
					} else {
						contentLength = conn.getContentLength();
						LogUtils.LOGD(TAG, "2 content_length:" + contentLength);
					}
				} else {
					contentLength = conn.getContentLength();
				}

				mTask.mBean.setDlState(3);
				// The loop below compares the running mDownloadSize against this total.
				mTask.mBean.mTotleSize = contentLength;
				System.setProperty("http.keepAlive", "false");

				// The temp file and its writer are created lazily on the task, so later threads of
				// the task reuse them; "rws" makes each write reach storage synchronously.
				if (null == mTask.mDownloadTmpFile) {
					mTask.mDownloadTmpFile = new File(mTask.mBean.getBakPath());
				}

				if (null == mTask.mRandomFile) {
					// 专门写文件的RandomAccessFile
					mTask.mRandomFile = new RandomAccessFile(mTask.mDownloadTmpFile, "rws");
				}

				is = conn.getInputStream();
				mTask.mBean.setDlState(3);
				mTask.mListener.onUpdateProcess(mTask.mBean);
				byte[] buffer = new byte[BUFFER_SIZE];
				int size = 0;
				if (!mTask.mDownloadTmpFile.exists()) {
					LogUtils.LOGD(TAG, "utils download thread.run 1  1");
					mTask.mDownloadTmpFile.createNewFile();
				}
				// The labelled block lets a missing writer skip both the loop and the completion
				// check.
				transfer: {
					if (mPartInfo.mStartPos > 0) {
						LogUtils.LOGD(TAG, "utils download thread.run 1  2 " + mPartInfo.mStartPos);
						if (null == mTask.mRandomFile) {
							LogUtils.LOGD(TAG, "utils download thread.run 1  2  0");
							// 没有可写的文件, 跳过下载和校验
							break transfer;
						}
						mTask.mRandomFile.seek(mPartInfo.mStartPos);
						LogUtils.LOGD(TAG, "utils download thread.run 1  2  1");
					}
					// read returns -1 at end of stream; the loop also stops on a zero-byte read.
					while ((size = is.read(buffer)) > 0) {
						if (mPause) {
							LogUtils.LOGD(TAG, "utils download thread.run 1  3");
							break;
						}
						if (null == mTask.mRandomFile) {
							LogUtils.LOGD(TAG, "utils download thread.run 1  4");
							break;
						}
						mTask.mRandomFile.write(buffer, 0, size);
						// 每次写文件之后我们通知主线程更新一下UI

						// 并且纪录对于改线程来说已下载的文件位置的偏移量自增下载长度
						mPartInfo.mStartPos += size;
						mTask.mBean.mDownloadSize += size;
						mTask.mListener.onUpdateProcess(mTask.mBean);
						// Stops once the task total is reached or passed, even if the stream holds
						// more.
						if (mTask.mBean.mDownloadSize == mTask.mBean.mTotleSize) {
							LogUtils.LOGD(TAG, "utils download thread.run 1  5");
							break;
						}

						if (mTask.mBean.mDownloadSize > mTask.mBean.mTotleSize) {
							LogUtils.LOGD(TAG, "utils download thread.run 1  6");
							break;
						}

					}

					LogUtils.LOGD(TAG, "utils download thread.run 2");
					if (null != conn) {
						LogUtils.LOGD(TAG, "utils download thread.run 3");
						conn.disconnect();
						conn = null;
						LogUtils.LOGD(TAG, "utils download thread.run 3  1");
					}
					// Completion needs an exact match of downloaded and total sizes; then the file
					// is renamed and checkMd5 runs on mBean.mPath.
					if (mTask.mBean.mDownloadSize == mTask.mBean.mTotleSize) {
						LogUtils.LOGD(TAG, "utils download thread.run 3  2");
						mTask.rename();
						if (mTask.checkMd5(mTask.mBean.mPath)) {
							LogUtils.LOGD(TAG, "utils download thread.run 3 3");
							mTask.mListener.onFinished(mTask.mBean);
						} else {
							LogUtils.LOGD(TAG, "utils download thread.run 3  4");
							mTask.mListener.onError(mTask.mBean, 7);
						}
					} else {
						LogUtils.LOGD(TAG, "utils download thread.run 3  5");
						// A paused thread keeps its partial data and reports nothing; otherwise
						// the file is deleted and error 6 is sent.
						if (!mPause) {
							LogUtils.LOGD(TAG, "utils download thread.run 3  6");
							mTask.deleteFile();
							mTask.mListener.onError(mTask.mBean, 6);
						}
						
					}
				}

			} catch (IOException ex) {
				ex.printStackTrace();
				// IO failures report code 3; any other exception reports code 1.
				mTask.mListener.onError(mTask.mBean, 3);
			} catch (Exception ex) {
				ex.printStackTrace();
				mTask.mListener.onError(mTask.mBean, 1);
			} finally {
				LogUtils.LOGD(TAG, "utils download thread.run 3  7");
				if (null != conn) {
					conn.disconnect();
				}
				try {
					if (null != is) {
						LogUtils.LOGD(TAG, "utils download thread.run 3  8");
						is.close();
					}
					// The writer is closed and cleared, so the next thread of this task opens a
					// fresh one.
					if (null != mTask.mRandomFile) {
						LogUtils.LOGD(TAG, "utils download thread.run 3  9");
						mTask.mRandomFile.close();
						mTask.mRandomFile = null;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				LogUtils.LOGD(TAG, "utils download thread.run 4");
			}

			// Reached after normal completion, pause, or a caught exception in the transfer.
			mDownloadThreadListener.taskFinished(this);
			LogUtils.LOGD(TAG, "utils download thread.run 5");
		}
	}

	/**
	 * Only clears the flag; it does not start run again.
	 */
	public void resumeTask() {
		mPause = false;
		LogUtils.LOGD(TAG, "resumeTask:" + mPause);
	}

	/**
	 * Takes effect at the next check in run, after the current read returns.
	 */
	public void pauseTask() {
		mPause = true;
		LogUtils.LOGD(TAG, "pauseTask:" + mPause);
	}

	/**
	 * Lets the owner learn when this thread has left run through the normal end.
	 */
	public interface IDownloadThreadListener {
		void taskFinished(DownloadThread thread);
	}
}
