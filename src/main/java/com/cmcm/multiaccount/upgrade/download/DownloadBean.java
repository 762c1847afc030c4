/*
 * Holds the state of one download task and carries it across process boundaries as a Parcelable.
 * writeToParcel emits the fields in a fixed order that the Parcel constructor and readFromParcel
 * read back in exactly the same order, and copy mirrors most of that set from another instance.
 * Byte progress is also persisted outside the object in a sidecar file at the target path plus
 * ".cfg". Listeners live in mCallback, deduplicated by their getId value. setInstallFlag raises a
 * flag that the main thread clears ten seconds later.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;

public class DownloadBean implements Parcelable {

	private static final String	TAG				= "DownloadBean";

	// icon type
	public static final int		ICON_TYPE_URL	= 101;
	public static final int		ICON_TYPE_ID	= 102;
	public static final int		ICON_TYPE_LOCAL = 103;
	public static final int		ICON_TYPE_APP	= 104;

	public static final String	UPDATE_DOWNLOAD_INFO = "UPDATE_DOWNLOAD_INFO";
	public static final String	ACTION_APP_DOWNLOAD	 = "com.cmcm.multiaccount.appDownload";

	public boolean				mMultipleThread	= false;
	public int					mReDownloadTimes = 3;
	public long					mStartPos;
	private int					mDownloadState;
	public long					mDownloadSize;
	public long					mTotleSize;
	public String				mUrl;
	public String				mPath;
	/**
	 * Always derived as mPath + ".bak" and never parceled, so every path that sets mPath rebuilds
	 * it. The no-arg constructor leaves it null, and getBakPath fills it in lazily.
	 */
	private String				mPath_bak;
	public long					mSaveSizeTime;
	public boolean				mDownloadNow	= false;
	public long					mTaskId;
	/**
	 * May hold null entries; addCallback prunes them when it scans. It is not parceled, so a bean
	 * rebuilt from a Parcel starts with an empty list.
	 */
	public ArrayList<IDownloadCallback>	mCallback = new ArrayList<IDownloadCallback>();
	public String				mName;
	public String				mPackageName;
	public int					mIconType;
	public String				mIconInfo;
	public boolean				mShowInDlManage	= true;
	public boolean				mShowInNotificaton	= true;
	public int					mOperatorType	= -1;
	// 产品模块
	public int					mModule				= -1;
	public int					mTag;
	public long					mConstructTime;
	public boolean				mIsApk;
	private boolean				mInstalling		   = false;
	public String				mInfoId;
	public String				mPic;
	private String				mOldApkFilePath;
	private String				mMD5;
	private String				mTagString;
	public Object				mApp;
	/**
	 * Orders beans by construction time ascending, oldest first. Long.compare avoids the overflow
	 * that subtracting two millisecond timestamps could cause.
	 */
	public static final Comparator<DownloadBean> comparator = new Comparator<DownloadBean>() {
		@Override
		public int compare(DownloadBean bean1, DownloadBean bean2) {
			return Long.compare(bean1.mConstructTime, bean2.mConstructTime);
		}
	};

	/**
	 * Sets only the timestamp. mUrl, mPath and mPath_bak stay null until assigned, copied or read
	 * from a Parcel.
	 */
	public DownloadBean() {
		mConstructTime = System.currentTimeMillis();
	}

	public DownloadBean(String url, String path) {
		this.mUrl = url;
		this.mPath = path;
		this.mPath_bak = mPath + ".bak";
		this.mConstructTime = System.currentTimeMillis();
	}

	public DownloadBean(String url, String path, IDownloadCallback listener) {
		this.mUrl = url;
		this.mPath = path;
		this.mPath_bak = mPath + ".bak";
		addCallback(listener);
		mConstructTime = System.currentTimeMillis();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mUrl);
        out.writeString(mPath);
        out.writeInt(mMultipleThread?1:0);
        out.writeInt(mReDownloadTimes);
        out.writeLong(mStartPos);
        out.writeInt(mDownloadState);
        out.writeLong(mDownloadSize);
        out.writeLong(mTotleSize);
        out.writeInt(mDownloadNow?1:0);
        out.writeLong(mTaskId);
        out.writeString(mName);
        out.writeString(mPackageName);
        out.writeInt(mIconType);
        out.writeString(mIconInfo);
        out.writeInt(mTag);
        out.writeLong(mConstructTime);
        out.writeInt(mShowInDlManage?1:0);
        out.writeInt(mShowInNotificaton?1:0);
        out.writeInt(mOperatorType);
        out.writeInt(mModule);
        out.writeInt(mIsApk?1:0);
        out.writeString(mInfoId);
        out.writeString(mPic);
        out.writeInt(mInstalling?1:0);
        out.writeString(mOldApkFilePath);
        out.writeString(mMD5);
        out.writeString(mTagString);
	}

	/**
	 * Delegates to the Parcel constructor rather than to readFromParcel, so the two readers must
	 * be kept identical.
	 */
	public static final Parcelable.Creator<DownloadBean> CREATOR = new Parcelable.Creator<DownloadBean>() {
		@Override
		public DownloadBean createFromParcel(Parcel source) {
			return new DownloadBean(source);
		}

		@Override
		public DownloadBean[] newArray(int size) {
			return new DownloadBean[size];
		}

	};

	/**
	 * Refills an existing instance in place, in the same order as writeToParcel. The backup path
	 * is rebuilt right after mPath is read.
	 */
	public void readFromParcel(Parcel in) {
		mUrl = in.readString();
        mPath = in.readString();
        mPath_bak = mPath + ".bak";
        mMultipleThread = in.readInt()==1;
        mReDownloadTimes = in.readInt();
        mStartPos = in.readLong();
        mDownloadState = in.readInt();
        mDownloadSize = in.readLong();
        mTotleSize = in.readLong();
        mDownloadNow = in.readInt()==1;
        mTaskId = in.readLong();
        mName = in.readString();
        mPackageName = in.readString();
        mIconType = in.readInt();
        mIconInfo = in.readString();
        mTag = in.readInt();
        mConstructTime = in.readLong();
        mShowInDlManage = in.readInt()==1;
        mShowInNotificaton = in.readInt()==1;
        mOperatorType = in.readInt();
        mModule = in.readInt();
        mIsApk = in.readInt()==1;
        mInfoId = in.readString();
        mPic = in.readString();
        mInstalling = in.readInt()==1;
        mOldApkFilePath = in.readString();
        mMD5 = in.readString();
        mTagString = in.readString();
	}

	public DownloadBean(Parcel in) {
		mUrl = in.readString();
        mPath = in.readString();
        mPath_bak = mPath + ".bak";
        mMultipleThread = in.readInt()==1;
        mReDownloadTimes = in.readInt();
        mStartPos = in.readLong();
        mDownloadState = in.readInt();
        mDownloadSize = in.readLong();
        mTotleSize = in.readLong();
        mDownloadNow = in.readInt()==1;
        mTaskId = in.readLong();
        mName = in.readString();
        mPackageName = in.readString();
        mIconType = in.readInt();
        mIconInfo = in.readString();
        mTag = in.readInt();
        mConstructTime = in.readLong();
        mShowInDlManage = in.readInt()==1;
        mShowInNotificaton = in.readInt()==1;
        mOperatorType = in.readInt();
        mModule = in.readInt();
        mIsApk = in.readInt()==1;
        mInfoId = in.readString();
        mPic = in.readString();
        mInstalling = in.readInt()==1;
        mOldApkFilePath = in.readString();
        mMD5 = in.readString();
        mTagString = in.readString();
	}
	
	public String getOldApkFilePath() {
		return mOldApkFilePath;
	}

	public void setOldApkFilePath(String oldApkFilePath) {
		mOldApkFilePath = oldApkFilePath;
	}

	public String getMD5() {
		return mMD5;
	}

	public void setMD5(String md5) {
		mMD5 = md5;
	}

	public String getTagString() {
		return mTagString;
	}

	public void setTagString(String tagString) {
		mTagString = tagString;
	}

	public String getPath() {
		return mPath;
	}

	public int getDlState() {
		return mDownloadState;
	}

	public void setDlState(int downloadState) {
		mDownloadState = downloadState;
	}

	/**
	 * Multiplies before dividing so the integer result is not truncated to zero early. For
	 * example, 512 of 2048 bytes gives 51200 / 2048 = 25. A total of zero or less returns 0
	 * instead of dividing by zero.
	 */
	public int getAlreadyDownloadPercent() {
		if (mTotleSize > 0) {
			return (int) (((100 * mDownloadSize) / mTotleSize));
		}
		return 0;
	}

	/**
	 * Stores the value as an 8-byte long at offset 0 of path + ".cfg", overwriting any earlier
	 * value. Mode "rws" asks for content and metadata to be written synchronously to storage on
	 * each update. Every exception is printed and swallowed, so a failed write leaves the previous
	 * value in place.
	 */
	public void saveDownloadSize(long downloadSize) {
		String cfgPath = mPath + ".cfg";
		File file = new File(cfgPath);
		RandomAccessFile random = null;
		try {
			if (file.exists()) {
			} else {
				file.createNewFile();
			}
			random = new RandomAccessFile(file, "rws");
			random.seek(0);
			random.writeLong(downloadSize);
			random.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the long written by saveDownloadSize. It returns 0 when the .cfg file does not exist
	 * or the read throws, for example an EOFException when the file holds fewer than 8 bytes.
	 */
	public long readDwonloadSize() {
		long downloadSize = 0;
		String cfgPath = mPath + ".cfg";
		File file = new File(cfgPath);
		RandomAccessFile random = null;
		try {
			if (file.exists()) {
				random = new RandomAccessFile(file, "rws");
				random.seek(0);
				downloadSize = random.readLong();
				random.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return downloadSize;
	}

	/**
	 * Copies every field except mOldApkFilePath, mMD5 and mTagString, which keep their current
	 * values. mCallback is not touched either.
	 */
	public void copy(DownloadBean downloadBean) {
		mUrl = downloadBean.mUrl;
        mPath = downloadBean.mPath;
        mPath_bak = downloadBean.mPath + ".bak";
        mMultipleThread = downloadBean.mMultipleThread;
        mReDownloadTimes = downloadBean.mReDownloadTimes;
        mStartPos = downloadBean.mStartPos;
        mDownloadState = downloadBean.mDownloadState;
        mDownloadSize = downloadBean.mDownloadSize;
        mTotleSize = downloadBean.mTotleSize;
        mDownloadNow = downloadBean.mDownloadNow;
        mTaskId = downloadBean.mTaskId;
        mName = downloadBean.mName;
        mPackageName = downloadBean.mPackageName;
		mIconType = downloadBean.mIconType;
        mIconInfo = downloadBean.mIconInfo;
        mTag = downloadBean.mTag;
        mConstructTime = downloadBean.mConstructTime;
        mShowInDlManage = downloadBean.mShowInDlManage;
        mShowInNotificaton = downloadBean.mShowInNotificaton;
        mOperatorType = downloadBean.mOperatorType;
        mModule = downloadBean.mModule;
        mIsApk = downloadBean.mIsApk;
        mPic = downloadBean.mPic;
        mInfoId = downloadBean.mInfoId;
        mInstalling = downloadBean.mInstalling;
	}

	/**
	 * Deduplication is by the listener's getId value, not by object identity. If the listener's
	 * own getId call throws, its id becomes -1.
	 */
	public void addCallback(IDownloadCallback listener) {
		long taskId = -1;
		try {
			taskId = listener.getId();
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		LogUtils.LOGD(TAG, "addCallback:" + listener + "  id:" + taskId);
		boolean isExist = false;
		// drop dead entries and skip callbacks whose id is already registered
		for (int i = mCallback.size() - 1; i >= 0; i--) {
			IDownloadCallback event = mCallback.get(i);
            if(event==null){
                mCallback.remove(i);
                continue;
            }
			try {
				if (event.getId() == taskId) {
					isExist = true;
					break;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (!isExist) {
			mCallback.add(listener);
		}
	}

    /**
     * Removes the first element equal to the given callback by equals. It does not compare ids the
     * way addCallback does.
     */
    public void removeCallback(IDownloadCallback callback){
        mCallback.remove(callback);
    }

	public boolean isInstalling() {
		return mInstalling;
	}
	
	/**
	 * The Handler is created lazily on the main Looper, so the reset always runs on the main
	 * thread whichever thread calls this. The delay is 1000 * 10 = 10000 ms.
	 */
	public void setInstallFlag() {
		mInstalling = true;
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		// Every call posts a separate reset. A reset posted by an earlier call can therefore clear
		// the flag less than ten seconds after a later call.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mInstalling = false;
			}
		}, 1000 * 10);
	}
	private Handler mHandler;

	/**
	 * Needed because the no-arg constructor never sets mPath_bak.
	 */
	public String getBakPath() {
		if (mPath_bak == null) {
			mPath_bak = mPath + ".bak";
		}
		return mPath_bak;
	}
}
