/*
 * Caches the hosting activity and the application context when the fragment is created, so
 * subclasses can read them as mActivity and mContext without fetching them again.
 */
package com.cmcm.multiaccount.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cmcm.multiaccount.utils.ResourceHelper;

public class BasicFragment extends Fragment {

    protected Context mContext;
    protected Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mContext = ResourceHelper.getAppContext();
    }

}
