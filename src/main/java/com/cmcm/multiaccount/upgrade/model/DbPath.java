/*
 * Builds storage paths for cached records and ID files and wraps basic file reads, writes, copies
 * and renames. Directory choice falls on external storage when it is mounted, otherwise on the
 * app's internal files folder. The stream helpers return null for missing files instead of
 * throwing. The read helpers size their buffers from available() on a fresh stream.
 */
package com.cmcm.multiaccount.upgrade.model;

import android.content.res.Resources;
import android.os.Environment;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.support.util.HashUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbPath {
	
	public static String getLogPath() {
		return image_path;
	}
	
	// App's package name
	private static String getPackageName() {
		return SystemUtils.getAppContext().getPackageName();
	}

	/**
	 * Returns the chosen directory path; the directory and the extra marker file are created only
	 * when the directory did not already exist. Returns null if mkdirs fails or the file cannot be
	 * created.
	 */
	private static  String openFile(String imagePath, String nomediafile) {
		String packagename = getPackageName();
		try {
			String externalpath = Environment.getExternalStorageDirectory() + imagePath;
			String internalpath = Environment.getDataDirectory() + "/data/" + packagename + "/files" + imagePath;
			String path = ("mounted".equals(Environment.getExternalStorageState())) ?  externalpath:internalpath;
			File pathFile = new File(path);
			if (!pathFile.exists()) {
				LogUtils.LOGI("FileUtils", "fileDir is no exists!");
				if (!pathFile.mkdirs()) {
					return null;
				}
				File file = new File(path, nomediafile);
				if (!file.exists())
					file.createNewFile();
				LogUtils.LOGI("FileUtils", "fileDir is exists!");
			}
			return path;
		} catch (IOException ex) {
		}
		return null;
	}

	public  static final String image_path = "/ShoujiKong/iconcache";

	private static DbPath dbPath = null;

	private DbPath() {
		 
	}

	static public synchronized DbPath getDbPath() {
		if (dbPath == null) {
			dbPath = new DbPath();
		}
		return dbPath;
	}
	

	//获取Info的缓存路径
	public String getAppCacheFilePath(String url) {
		if (url == null || url.length() <= 0) {
			return null;
		}
		String fileName;
		String retString;
		String fileExt;
		String dirPath;
		String packagename = getPackageName();
		dirPath = Environment.getDataDirectory() + "/data/" + packagename + "/files" + "/ShoujiKong";
		retString = dirPath + "/data/";
		int index = url.indexOf(".json");
		if(index < 0){
			fileExt = ".dat";
			fileName = url;
		}
		else{
			fileExt = ".dat";
			fileName = url.substring(0,index);
		}
		
		index = fileName.lastIndexOf("/");
		if(index >= 0){
			fileName = fileName.substring(index + 1);
		}
		
		if(fileName.length() <= 0){
			retString += HashUtils.hash(url) + fileExt;
		}
		else{
			retString += fileName + "/" + HashUtils.hash(url) + fileExt;
		}
		
		return retString;
	}

	/**
	 * Returns null when external storage is not mounted, so callers must check for null.
	 */
	public String getPushServiceIDFilePath() {
		String retString = null;
		String dirPath;
		if ("mounted".equals(Environment.getExternalStorageState())) { // has
																		// extern
																		// SD
																		// card
			dirPath = Environment.getExternalStorageDirectory() + "/ShoujiKong";
			retString = dirPath + "/pushID";

			retString += "/pushserviceId";
		}
		return retString;
	}

	public String getPushMessageIDFilePath() {
		String retString = null;
		String dirPath = null;
		if ("mounted".equals(Environment.getExternalStorageState())) { // has
																		// extern
																		// SD
																		// card
			dirPath = Environment.getExternalStorageDirectory() + "/ShoujiKong";
			retString = dirPath + "/PushMessageID";

			retString += "/pushmessageId";
		}
		return retString;
	}

	/**
	 * Creates missing parent folders, deletes an unwritable file and recreates it, and stamps its
	 * modification time. It then opens it for append or overwrite; a null name returns null.
	 */
	public static FileOutputStream GetFileOutputStream(String fullFileName,
			boolean append) throws IOException {
		if (fullFileName == null) {
			return null;
		}

		FileOutputStream fileOutputStream = null;

		File file = new File(fullFileName);
		File parentFile = new File(file.getParent());

		parentFile.mkdirs();

		if (!file.canWrite()) {
			file.delete();
		}

		if (!file.exists()) {
			file.createNewFile();
		}

		long time = System.currentTimeMillis();
		if (time > 0L) {
			file.setLastModified(time);
		}

		fileOutputStream = new FileOutputStream(file, append);

		return fileOutputStream;
	}

	/**
	 * Returns null for a null or empty name or a missing file, and a FileInputStream otherwise.
	 */
	public  InputStream GetFileInputStream(String fullFileName)
			throws FileNotFoundException {
		if (fullFileName == null || fullFileName.length() <= 0) {
			return null;
		}

		InputStream inputStream = null;

		File file = new File(fullFileName);
		if (file.exists()) {
			inputStream = new FileInputStream(file);
		}

		return inputStream;
	}

	public InputStream GetResInputStream(Resources r, int resource) {
		return r.openRawResource(resource);
	}

	/**
	 * Reads the whole file in one read into a buffer sized from available(); an empty or missing
	 * file, or an IOException, yields null.
	 */
	public byte[] convertFileToBytes(String fullFileName) {
		byte[] bytes = null;
		try {
			InputStream stream = GetFileInputStream(fullFileName);
			if (stream != null) {
				int available = stream.available();
				if(available <= 0){
					stream.close();
					return null;
				}
				bytes = new byte[available];
				stream.read(bytes);
				stream.close();
			}
		} catch (IOException e) {
			return null;
		}

		return bytes;
	}

	/**
	 * Copies by loading the entire source into memory; a missing or empty source leaves the
	 * destination untouched.
	 */
	public void copyFile(String srcFileName, String outFileName) {
		if (this.isFileExist(srcFileName)) {
			byte[] fileBytes = convertFileToBytes(srcFileName);
			if (fileBytes == null) {
				return;
			}
			OutputStream outputStream;
			try {
				outputStream = GetFileOutputStream(outFileName, false);
				DataOutputStream dataOutputStream = new DataOutputStream(
						outputStream);
				dataOutputStream.write(fileBytes);
				dataOutputStream.flush();
				outputStream.close();
				dataOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the requested slice, shortened at the end of the file; negative offset or size
	 * returns null.
	 */
	public byte[] readFile(String fullFileName, int offset, int size) {
		byte[] bytes = null;

		if (offset < 0 || size < 0) {
			return null;
		}
		try {
			InputStream stream = GetFileInputStream(fullFileName);
			if (stream != null) {
				int available = stream.available();
				if(available <= 0){
					stream.close();
					return null;
				}

				// Example: available 100, offset 90, size 20 gives size 10, the bytes 90 to 99.
				if(offset + size > available){
					//没有这么多数据
					size = available - offset;
				}
				
				stream.skip(offset);
				bytes = new byte[size];
				stream.read(bytes, 0, size);
				stream.close();
			}
		} catch (IOException e) {
			return null;
		}

		return bytes;
	}

	/**
	 * The name must be non-null; an empty name reports false without touching the file system.
	 */
	public boolean isFileExist(String fullFileName) {
		if (fullFileName.length() <= 0) {
			return false;
		}
		File file = new File(fullFileName);
		return file.exists();
	}

	public long getFileSize(String fullFileName) {
		if (fullFileName.length() <= 0) {
			return 0;
		}
		File file = new File(fullFileName);
		return file.length();
	}

	/**
	 * Empty names are skipped; the result of renameTo is not checked, so a failed rename is
	 * silent.
	 */
	public void renameFile(String srcFileName, String newFileName) {
		if (srcFileName.length() <= 0 || newFileName.length() <= 0)
			return;
		File srcFile = new File(srcFileName);
		File newFile = new File(newFileName);
		srcFile.renameTo(newFile);
	}
}
