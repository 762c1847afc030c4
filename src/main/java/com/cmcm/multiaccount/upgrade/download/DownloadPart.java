/*
 * Holds a start position and content length, both -1 until set.
 */
package com.cmcm.multiaccount.upgrade.download;

public class DownloadPart {
    public long mStartPos = -1;
    public long mContentLen = -1;
    public DownloadPart() {
        mStartPos = -1;
        mContentLen = -1;
    }
}
