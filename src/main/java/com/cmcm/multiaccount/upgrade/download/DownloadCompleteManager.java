/*
 * Keeps two lists in memory behind synchronized methods and writes each whole list to its file
 * after every change. One holds finished download beans, at most one per task id; the other holds
 * installed package names, each once. The read methods merge the files into the lists and write
 * nothing back. Recording an install removes that package's finished downloads and rewrites both
 * files.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the downloads that finished but are not installed yet, and the packages installed from
 * them, each list in its file on external storage (DownloadManager's paths).
 */
public class DownloadCompleteManager {

    /**
     * removeById runs before each add, which keeps task ids unique here.
     */
    private final List<DownloadBean> mCompleteList = new ArrayList<DownloadBean>();
    private final List<String> mInstalledList = new ArrayList<String>();

    public DownloadCompleteManager(Context context) {
    }

    /**
     * A bean with an id already listed replaces the old one.
     */
    public synchronized void addDownloadCompleteTask(DownloadBean bean) {
        // With id 7 already listed, a new bean with id 7 drops the old one and goes to the end.
        removeById(bean.mTaskId);
        mCompleteList.add(bean);
        saveDownlaodCompleteTask();
    }

    public synchronized void removeDownloadCompleteTask(long id) {
        removeById(id);
        saveDownlaodCompleteTask();
    }

    private void removeById(long id) {
        // Walking backwards lets remove(i) shift later items without skipping any, so every match
        // goes.
        for (int i = mCompleteList.size() - 1; i >= 0; i--) {
            if (mCompleteList.get(i).mTaskId == id) {
                mCompleteList.remove(i);
            }
        }
    }

    public synchronized List<DownloadBean> getDownloadCompleteList() {
        // The list is copied so callers can iterate without the lock; the beans themselves are the
        // same objects.
        return new ArrayList<DownloadBean>(mCompleteList);
    }

    public synchronized List<Long> getCompleteIdsByPkgName(String pkgName) {
        List<Long> ids = new ArrayList<Long>();
        for (DownloadBean bean : mCompleteList) {
            // A null package name matches nothing and gives an empty list.
            if (pkgName != null && pkgName.equals(bean.mPackageName)) {
                ids.add(bean.mTaskId);
            }
        }
        return ids;
    }

    /**
     * Records the package as installed; its finished downloads leave the complete list.
     */
    public synchronized void addInstalledTask(String pkgName) {
        if (!mInstalledList.contains(pkgName)) {
            mInstalledList.add(pkgName);
        }
        // The id list is a new list, so removing from mCompleteList while walking it is fine; the
        // lock is re-entered.
        for (Long id : getCompleteIdsByPkgName(pkgName)) {
            removeById(id);
        }
        saveDownlaodCompleteTask();
        saveInstalledTask();
    }

    public synchronized List<String> getInstalledTaskList() {
        return new ArrayList<String>(mInstalledList);
    }

    /**
     * A JSONException stops at that bean, but the array built so far is still written. The keys
     * must match those read in readDownloadCompleteTask.
     */
    public synchronized void saveDownlaodCompleteTask() {
        JSONArray array = new JSONArray();
        try {
            for (DownloadBean bean : mCompleteList) {
                JSONObject o = new JSONObject();
                o.put("id", bean.mTaskId);
                o.put("name", bean.mName);
                o.put("package", bean.mPackageName);
                o.put("path", bean.mPath);
                o.put("downloadUrl", bean.mUrl);
                o.put("totalSize", bean.mTotleSize);
                array.put(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtil.saveByteToSDFile(array.toString().getBytes(), DownloadManager.DOWNLOAD_COMPLETE_PATH);
    }

    public synchronized void readDownloadCompleteTask() {
        JSONArray array = readArray(DownloadManager.DOWNLOAD_COMPLETE_PATH);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            // Missing keys come back as empty strings or 0 through optString and optLong.
            DownloadBean bean = new DownloadBean(o.optString("downloadUrl"), o.optString("path"));
            bean.mTaskId = o.optLong("id");
            bean.mName = o.optString("name");
            bean.mPackageName = o.optString("package");
            bean.mTotleSize = o.optLong("totalSize");
            // A bean read back counts as fully downloaded.
            bean.mDownloadSize = bean.mTotleSize;
            bean.setDlState(5);
            // A file entry replaces an in-memory bean with the same id.
            removeById(bean.mTaskId);
            mCompleteList.add(bean);
        }
    }

    public synchronized void saveInstalledTask() {
        FileUtil.saveByteToSDFile(new JSONArray(mInstalledList).toString().getBytes(),
                DownloadManager.sDOWNLOAD_AND_INSTALLED_PATH);
    }

    public synchronized void readInstalledTaskFromSD() {
        JSONArray array = readArray(DownloadManager.sDOWNLOAD_AND_INSTALLED_PATH);
        for (int i = 0; i < array.length(); i++) {
            // Entries already listed are skipped, so reading twice adds no duplicates.
            String pkgName = array.optString(i, null);
            if (pkgName != null && !mInstalledList.contains(pkgName)) {
                mInstalledList.add(pkgName);
            }
        }
    }

    /**
     * An empty array when the file is missing or is no JSON array.
     */
    private static JSONArray readArray(String path) {
        String json = FileUtil.readFileToString(path);
        try {
            return json == null ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
