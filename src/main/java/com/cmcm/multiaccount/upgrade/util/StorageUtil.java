/*
 * Finds a directory for update files, preferring a removable sdcard when asked. On API 14 and
 * later it lists storage volumes by calling StorageManager's getVolumePaths and getVolumeState
 * through reflection. Those method handles sit in static fields that getVolumePaths reads, so they
 * must be set before it runs. Older devices parse vold fstab files for sdcard mount lines instead.
 * Every candidate must pass isSdcardAvailable, and getStorageDirectory falls back to primary
 * external storage when none is found.
 */
package com.cmcm.multiaccount.upgrade.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.cmcm.multiaccount.upgrade.common.Constants;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageUtil {
	 /**
	  * Set by getPhysicalExternalSdcardFileSdk14orLater and read by getVolumePaths.
	  */
	 private static Object mStorageManager = null;
	 private static Method mMethodGetPaths = null;
	 private static Method mMethodGetVolumeState = null;
	 
	/**
	 * Function:获取外置sdcard路径
	 */
	public static File getPhysicalExternalSdcardFileSdk14orLater() {
		if (Build.VERSION.SDK_INT >= 14) {// api版本14以上的设备
			mStorageManager = SystemUtils.getAppContext().getSystemService(
                    Context.STORAGE_SERVICE);// 获取StorageManager实例
		} else {
			return null;
		}

		try {
			// getMethod only finds public methods; if either lookup fails, the exception is caught
			// below and null is returned.
			mMethodGetPaths = mStorageManager.getClass().getMethod(
                    "getVolumePaths");// 获取getVolumePaths方法句柄
			mMethodGetVolumeState = mStorageManager.getClass().getMethod(
                    "getVolumeState", String.class);// 获取getVolumeState方法句柄
			
			String[] paths = getVolumePaths();
			String primaryStoragePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			if (paths != null) {// 遍历挂载点
				int index = 0;
				while (index < paths.length) {
					// The primary storage path is skipped so that only a secondary volume can be
					// returned. Mounted paths that fail isSdcardAvailable are passed over, and the
					// first one that passes is returned.
					if ((paths[index] != null)
							&& !(paths[index].equals(primaryStoragePath))
							&& mMethodGetVolumeState.invoke(mStorageManager,
									paths[index]).equals(
									Environment.MEDIA_MOUNTED)) { // 若是sdcard存在且已挂载
						File path = new File(paths[index]);
						
						if(!isSdcardAvailable(path.getAbsolutePath())){
							index++;
	                        continue;
	                    }
						
						return path;// 返回
					}
					index++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Function:获取外置sdcard路径
	 */
	public static File getPhysicalExternalSdcardFile() {
		BufferedReader bufferedReader = null;
		try {

			for (String path :mSdPath ) {
				// The first line of each file is read and discarded before matching. The catch
				// sits outside this loop, so a file that cannot be opened ends the whole search
				// with null.
				bufferedReader = new BufferedReader(new FileReader(path));
				bufferedReader.readLine();
				String channel = null;
				while ((channel = bufferedReader.readLine()) != null) {
					if (!channel.startsWith("#") && channel.contains("dev_mount")
							&& channel.contains("sdcard")) {// 获取sdcard路径并判断是否挂载
						// Fields are split on single tabs or spaces, so the mount path is the
						// third token only when separators are not doubled; for example "dev_mount
						// sdcard /mnt/ext auto" yields "/mnt/ext".
						String sdcardPath = channel.trim().split("[\t ]")[2];
						final String currPath = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
						// continue moves on to the next line of the same file, not to the next
						// file.
						if (currPath.equals(sdcardPath)) { // 过滤当前sdcard路径
							continue;
						}
						File sdcardFile = new File(sdcardPath);
						if(!isSdcardAvailable(sdcardFile.getAbsolutePath())){
	                        continue;
	                    }
						
						return sdcardFile;

					}
				}
				// 读完后关闭当前文件
				bufferedReader.close();

			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
    /**
     * Candidate fstab files, tried in this order by getPhysicalExternalSdcardFile.
     */
    private static final String[] mSdPath = {
            "/etc/vold.fstab",
            "/etc/internal_sd.fstab",
            "/etc/external_sd.fstab"
    };
	
    /**
     * Maps a Constants storage location to a directory. Unknown values keep the primary external
     * storage directory set on the first line. The external sdcard case falls back to that same
     * directory when no usable secondary volume is found.
     */
    public static File getStorageDirectory(int storageType) {
        File f = Environment.getExternalStorageDirectory();
        switch (storageType) {
            case Constants.STORAGE_LOCATION_INTERNAL_SDCARD:
                f = Environment.getExternalStorageDirectory();
                break;
            case Constants.STORAGE_LOCATION_EXTERNAL_SDCARD:
                f = Build.VERSION.SDK_INT >= 14 ? getPhysicalExternalSdcardFileSdk14orLater() : getPhysicalExternalSdcardFile();
                if (f == null) {
                    f = Environment.getExternalStorageDirectory();
                }
                break;
            case Constants.STORAGE_LOCATION_INTERNAL:
                f = SystemUtils.getAppContext().getFilesDir();
                break;
            default:
                break;
        }
        return f;
    }

    /** 检测路径是否可写，并确保其下的更新目录存在 */
    public static boolean isSdcardAvailable(String sdPath) {
        
        try {
            File f = new File(sdPath);
            if (f == null || !f.exists() || !f.isDirectory() || !f.canRead()) {
                    return false;
            }
            
            // A timestamped probe file tests write access. If a file of that name exists, it is
            // renamed with "0" appended until the name is free. The probe is then created and
            // deleted; if it cannot be created, the path is reported unavailable.
            File noMediaFile = new File(f, ".nomedia_" + System.currentTimeMillis());
            
            while (noMediaFile.exists()) {
                noMediaFile.renameTo(new File(f, noMediaFile.getName()+"0"));
            }
            
            noMediaFile.createNewFile();
            
            if (noMediaFile.exists()) {
                noMediaFile.delete();
            }else {
                return false;
            }
            
            {   // 检测这几个挂载点是否可用

                // Besides checking, this creates sdPath/com.cmcm.multiaccount/update and its
                // parent, and the result reports whether that path exists after these attempts.
                String path = sdPath + "/com.cmcm.multiaccount/update";
                f = new File(path);
          
                if (!f.exists()) {
                    File androidDir = f.getParentFile();
                    if (!androidDir.exists() && !androidDir.mkdir()) {
                        androidDir.mkdir();
                    }
    
                    if (!f.mkdir()) {
                        f.mkdir();
                    }
                }
    
                // A plain file holding the folder name is deleted and replaced with a directory.
                if (f.exists() && !f.isDirectory() && f.delete() && !f.mkdir()) {
                    f.mkdir();
                }
                return f.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
    }

    /** 通过storageManager获得挂载点路径*/
   private static String[] getVolumePaths() {
       // Returns null when the reflected handles or StorageManager are not set, or when the call
       // fails; otherwise returns the array from getVolumePaths cast to String[].
       String[] primaryPaths = null;
       if (mMethodGetPaths != null && mStorageManager != null) {
           try {
               primaryPaths = (String[]) mMethodGetPaths.invoke(mStorageManager);
           } catch (IllegalArgumentException e) {
               e.printStackTrace();
           } catch (IllegalAccessException e) {
               e.printStackTrace();
           } catch (InvocationTargetException e) {
               e.printStackTrace();
           }
       }
       return primaryPaths;
   }
}
