/*
 * Serializable record of one account seen by the monitor, holding the owning app label, account
 * type, account name and rank, set once through the constructor and read through getters.
 */
package com.cmcm.multiaccount.monitor;

import java.io.Serializable;

public class AccountInfo implements Serializable {
    private String mAppName;
    private String mType;
    private String mName;
    private int	   mRank;

    public AccountInfo() {}

    public AccountInfo(String appName, String type, String name, int rank) {
        this.mAppName = appName;
        this.mType = type;
        this.mName = name;
        this.mRank = rank;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }
    
    public int getRank() {
    	return mRank;
    }

    @Override
    public boolean equals(Object object) {
        // Returns false whenever this object's app name, type or name is null or the argument is
        // null, so such an account equals nothing, not even itself; otherwise all four fields must
        // match. AccountMonitor's login and logout detection relies on this through List.contains.
        if (mAppName == null || mType == null || mName == null || object == null) return false;

        AccountInfo anotherAccount = (AccountInfo) object;
        return mAppName.equals(anotherAccount.getAppName())
                && mType.equals(anotherAccount.getType())
                && mName.equals(anotherAccount.getName())
                && mRank == anotherAccount.getRank();
    }

    @Override
    public String toString() {
        return "NAME:" + mName + ", APP_NAME:" + mAppName + ", RANK:" + mRank + ", TYPE: " + mType;
    }
}
