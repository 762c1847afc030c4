/*
 * Captures an installed package's display label, resolved through the context's PackageManager,
 * and its package name; isAppEnabled starts false and is left for callers to set.
 */
package com.cmcm.multiaccount.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;

public class PackageItem implements Serializable {
    public CharSequence mLabel;
    public String mPkgName;
    public boolean isAppEnabled = false;

    public PackageItem(Context context, PackageInfo packageInfo) {
        PackageManager pm = context.getPackageManager();

        mLabel = packageInfo.applicationInfo.loadLabel(pm);
        mPkgName = packageInfo.packageName;
    }
}
