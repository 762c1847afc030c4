/*
 * Every put goes to one shared editor, created on first use, and nothing reaches the store until
 * commit. Reads see only what has been committed, not pending puts. Subclasses supply the file
 * name and mode.
 */
package com.cmcm.multiaccount.upgrade.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the preference stores: reads go to the named preference file, writes are gathered in one
 * editor until commit().
 */
public class PreferencesManager {

    private final SharedPreferences mPreferences;
    /**
     * Created lazily and kept after commit, so later puts reuse it.
     */
    private SharedPreferences.Editor mEditor;

    public PreferencesManager(Context context, String name, int mode) {
        mPreferences = context.getSharedPreferences(name, mode);
    }

    /**
     * Synchronized so two threads cannot each create an editor and lose one's puts.
     */
    private synchronized SharedPreferences.Editor editor() {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        return mEditor;
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        editor().putLong(key, value);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        editor().putInt(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        editor().putString(key, value);
    }

    public synchronized boolean commit() {
        // Writes all pending puts at once and returns whether that succeeded; with no puts it
        // still creates the editor.
        return editor().commit();
    }
}
