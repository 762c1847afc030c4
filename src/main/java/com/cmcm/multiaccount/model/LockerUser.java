/*
 * Parcelable value for a locker user: name, account, secret, hint, lock and visibility flags and
 * an avatar bitmap, rebuilt through CREATOR by reading a parcel in the same order writeToParcel
 * wrote it.
 */
package com.cmcm.multiaccount.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class LockerUser implements Parcelable {
	private String		name	= null;
	private String		account = null;
	private String		secret	= null;
	private String		hint	= null;
	private boolean		locked	= false;
	private boolean		visible = false;
	private boolean     selected = false;
	private Bitmap 	avatar = null;
	
	public static final Creator<LockerUser> CREATOR = new Creator<LockerUser>() {
		public LockerUser createFromParcel(Parcel parcel) {
			return new LockerUser(parcel);
		}

		public LockerUser[] newArray(int size) {
			return new LockerUser[size];
		}	
	};
	
	public LockerUser(){
		
	}
	
	public LockerUser(Parcel parcel) {
		readFromParcel(parcel);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Fields go out in a fixed order that readFromParcel reads back one for one, so changing the
	 * order or adding a field on one side only shifts every later read; booleans travel as the
	 * ints 1 and 0.
	 */
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(name);
		out.writeString(account);
		out.writeString(secret);
		out.writeString(hint);
		out.writeInt(locked ? 1 : 0);
		out.writeInt(visible ? 1 : 0);
		out.writeParcelable(avatar, flag);
	}

	private void readFromParcel(Parcel in) {
		name = in.readString();
		account = in.readString();
		secret = in.readString();
		hint = in.readString();
		// Any int other than 1 reads back as false.
		locked = in.readInt() == 1;
		visible = in.readInt() == 1;
		avatar = in.readParcelable(Bitmap.class.getClassLoader());
	}
}
