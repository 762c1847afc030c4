/*
 * Gives one shared, lazily created private preference store named trigger_task. getInstance is
 * synchronized, so concurrent first calls build only one instance. Only the context from that
 * first call is used, and contexts passed later are ignored.
 */
package com.cmcm.multiaccount.upgrade.pref;

import android.content.Context;

public class TriggerTaskPreferenceManager extends PreferencesManager{

	private Context mContext;
    private static final String PREFERENCE_NAME = "trigger_task";

    private static TriggerTaskPreferenceManager sInstance = null;

    private TriggerTaskPreferenceManager(Context context){
        super(context, PREFERENCE_NAME, Context.MODE_PRIVATE);
        mContext = context;
        
    }

    public static synchronized TriggerTaskPreferenceManager getInstance(Context context){
        if (sInstance == null) {
            sInstance = new TriggerTaskPreferenceManager(context);
        } 
        return sInstance;
    }
}
