/*
 * Loads the native xdelta3 library on class initialisation and declares native calls that make,
 * apply and merge binary patch files.
 */
package com.cmcm.multiaccount.upgrade.util;

/***
 * Description: java调用xdelta3补丁
 */
public class XDelta3 {

    static {
        System.loadLibrary("xdelta3");
    }
    public native int  MakePatch(String oldfile,String newfile,String patchfile);

    public native int  ApplyPatch(String oldfile,String patchfile,String newfile);

    public native  int  MergePatch(String[] patchfiles,String mergeResultFile);
}
