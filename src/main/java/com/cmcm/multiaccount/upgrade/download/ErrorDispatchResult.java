/*
 * Parcelable pair of flags (consumed, re-download) carried across the binder. Each flag is written
 * as int 1 or 0 in field order, and both the Parcel constructor and readFromParcel read them back
 * in that same order.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorDispatchResult implements Parcelable {

    public boolean mConsumed = false;

    public boolean mReDownload = false;

    public ErrorDispatchResult() {
    }

    public ErrorDispatchResult(Parcel in){
        // Any stored value other than 1 reads as false.
        mConsumed = in.readInt() == 1;
        mReDownload = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mConsumed ? 1 : 0);
        dest.writeInt(mReDownload ? 1 : 0);
    }

    /**
     * Refills an existing instance; its read order must match writeToParcel or the two flags swap.
     */
    public void readFromParcel(Parcel in) {
        mConsumed = in.readInt() == 1;
        mReDownload = in.readInt() == 1;
    }

    public static final Creator<ErrorDispatchResult> CREATOR = new Creator<ErrorDispatchResult>() {
        @Override
        public ErrorDispatchResult createFromParcel(Parcel in) {
            return new ErrorDispatchResult(in);
        }

        @Override
        public ErrorDispatchResult[] newArray(int size) {
            return new ErrorDispatchResult[size];
        }
    };
}
