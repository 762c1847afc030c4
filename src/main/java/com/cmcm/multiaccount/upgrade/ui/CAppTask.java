/*
 * Hands an APK to the system installer: installApk first lets everyone read and search the file
 * and nearby folders through elevatedPrivileges, then sends a view intent with the package-archive
 * MIME type.
 */
package com.cmcm.multiaccount.upgrade.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class CAppTask {

	private final static String TAG = "CAppTask";

	public static boolean installApk(Context context, String path, String pkgName) {
		elevatedPrivileges(path);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(path);
		// A plain path such as /sdcard/a.apk has no scheme and is wrapped as a file URI; a string
		// that already has a scheme is used unchanged.
		if (uri.getScheme() == null) {
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			if (intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intent);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean elevatedPrivileges(String apkPath) {
		boolean result = false;
		try {
			File file = new File(apkPath);
			// For /a/b/c/x.apk this opens /a/b, then /a, then /a/b/c; a path with too few parents
			// throws inside the try and yields false.
			File fileFolder = file.getParentFile().getParentFile();
			makeDirectoryAccessible(fileFolder);
			makeDirectoryAccessible(fileFolder.getParentFile());
			makeDirectoryAccessible(file.getParentFile());
			file.setReadable(true, false);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static void makeDirectoryAccessible(File dir) {
		dir.setReadable(true, false);
		dir.setExecutable(true, false);
	}

}
