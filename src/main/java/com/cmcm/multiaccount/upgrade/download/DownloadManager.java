/*
 * Keeps an in-memory map of download tasks keyed by task id and persists the unfinished ones as a
 * JSON array in a file on the SD card. The constructor loads that file, then the completed and
 * installed task files through DownloadCompleteManager, so the map starts with whatever the last
 * save wrote. Callers register beans with addDownloadTask, and removeDownloadTaskById rewrites the
 * file at once. saveAllTaskInfo writes all three stores. Saving always writes state 7 and reading
 * always sets state 7, so every restored task comes back in that state.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.FileUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    public static final String DOWNLOAD_COMPLETE_PATH = FileUtil.SDCARD + "/cmTransfer/app/downloadcomplete";
    /**
     * Written by saveNotCompleteTask and read by readNotDownloadCompleteTask.
     */
    public static final String DOWNLOAD_NOT_COMPLETE_PATH = FileUtil.SDCARD + "/cmTransfer/app/notdownloadcomplete";
    public static final String sDOWNLOAD_AND_INSTALLED_PATH = FileUtil.SDCARD + "/cmTransfer/app/installedDownloadTask";
    /**
     * Stays null until the first addDownloadTask, so the getters below return null rather than an
     * empty result until then.
     */
    private ConcurrentHashMap<Long, DownloadBean> mDownloadConcurrentHashMap = null;

    private Context mContext = null;
    private DownloadCompleteManager mCompleteManager = null;

    public DownloadManager(Context context) {
        this.mContext = context;
        mCompleteManager = new DownloadCompleteManager(mContext);
        // readAllTaskInfo uses mCompleteManager, so this call must stay after the assignment
        // above.
        readAllTaskInfo();
    }

    public long addDownloadTask(DownloadBean bean) {
        if (mDownloadConcurrentHashMap == null) {
            mDownloadConcurrentHashMap = new ConcurrentHashMap<Long, DownloadBean>();
        }

        // A bean whose id is already present is ignored, so the first bean for an id wins; the id
        // is returned either way.
        if (!mDownloadConcurrentHashMap.keySet().contains(bean.mTaskId)) {
            mDownloadConcurrentHashMap.put(bean.mTaskId, bean);
        }

        return bean.mTaskId;
    }

    public void removeDownloadTaskById(long taskId) {
        if (mDownloadConcurrentHashMap != null) {
            mDownloadConcurrentHashMap.remove((Long) taskId);
            // The file is rewritten right away so the removed task is not restored on the next
            // load.
            saveNotCompleteTask();
        }
    }

    public DownloadBean getDownloadTaskById(long taskId) {
        if (mDownloadConcurrentHashMap == null) {
            return null;
        }
        return mDownloadConcurrentHashMap.get((Long) taskId);
    }

    public ConcurrentHashMap<Long, DownloadBean> getDownloadConcurrentHashMap() {
        return mDownloadConcurrentHashMap;
    }

    /**
     * Returns null, not an empty list, when no task has ever been added.
     */
    public ArrayList<DownloadBean> getDownloadTaskSortByTime() {
        return getTasksSortByTime(true);
    }

    /**
     * Beans not in state 5, only those shown in the download manager when shownOnly is set.
     */
    private ArrayList<DownloadBean> getTasksSortByTime(boolean shownOnly) {
        ArrayList<DownloadBean> downloadBeanList = null;
        if (mDownloadConcurrentHashMap == null) {
            return null;
        }

        downloadBeanList = new ArrayList<DownloadBean>();

        Collection<DownloadBean> values = mDownloadConcurrentHashMap.values();
        Iterator<DownloadBean> it = values.iterator();

        while (it.hasNext()) {
            DownloadBean temp = it.next();
            if ((!shownOnly || temp.mShowInDlManage) && temp.getDlState() != 5) {
                downloadBeanList.add(temp);
            }
        }

        // Order comes from DownloadBean.comparator; the list is a fresh copy, so sorting and the
        // later clear() leave the map untouched.
        Collections.sort(downloadBeanList, DownloadBean.comparator);
        return downloadBeanList;
    }

    public DownloadCompleteManager getDownloadCompleteManager() {
        // Rebuilt lazily, though the constructor already creates it.
        if (mCompleteManager == null) {
            mCompleteManager = new DownloadCompleteManager(mContext);
        }
        return mCompleteManager;
    }

    /**
     * Overwrites the file each time; when no task was ever added it writes an empty JSON array,
     * replacing any saved tasks.
     */
    public void saveNotCompleteTask() {
        JSONArray array = new JSONArray();
        JSONObject jsonObject = null;

        // Hidden tasks are saved too; their show flags are stored with them.
        ArrayList<DownloadBean> downloadTaskSortByTime = getTasksSortByTime(false);

        if (downloadTaskSortByTime != null) {
            for (DownloadBean downloadBean : downloadTaskSortByTime) {
                jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", downloadBean.mTaskId);
                    jsonObject.put("iconType", downloadBean.mIconType);
                    jsonObject.put("iconInfo", downloadBean.mIconInfo);
                    jsonObject.put("name", downloadBean.mName);
                    jsonObject.put("package", downloadBean.mPackageName);
                    jsonObject.put("path", downloadBean.mPath);
                    jsonObject.put("totalSize", downloadBean.mTotleSize);
                    jsonObject.put("alreadyDownloadSize", downloadBean.mDownloadSize);
                    jsonObject.put("alreadyDownloadPercent", downloadBean.getAlreadyDownloadPercent());
                    jsonObject.put("module", downloadBean.mModule);
                    // Every entry is written with state 7, whatever the bean's current state.
                    jsonObject.put("state", 7);

                    jsonObject.put("downloadUrl", downloadBean.mUrl);
                    jsonObject.put("constructTime", downloadBean.mConstructTime);
                    // The reader maps these two keys back to the same two fields.
                    jsonObject.put("hideDownload", downloadBean.mShowInDlManage);
                    jsonObject.put("hideNotification", downloadBean.mShowInNotificaton);
                    jsonObject.put("pic", downloadBean.mPic);
                    jsonObject.put("tagid", downloadBean.mTag);
                    jsonObject.put("infoid", downloadBean.mInfoId);
                    jsonObject.put("isapk", downloadBean.mIsApk);

                    array.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            downloadTaskSortByTime.clear();
        }
        FileUtil.saveByteToSDFile(array.toString().getBytes(), DOWNLOAD_NOT_COMPLETE_PATH);
    }

    public void readNotDownloadCompleteTask() {
        String jsonString = FileUtil.readFileToString(DOWNLOAD_NOT_COMPLETE_PATH);
        // A null read leaves the map unchanged.
        if (jsonString == null) {
            return;
        }
        JSONArray array = null;
        try {
            array = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        JSONObject jsonObject = null;
        for (int index = 0; index < array.length(); index++) {
            try {
                jsonObject = array.getJSONObject(index);
                // A missing id or constructTime defaults to the current time; two id-less entries
                // read in the same millisecond, say at 1000, both get id 1000 and addDownloadTask
                // keeps only the first.
                long id = jsonObject.optLong("id", System.currentTimeMillis());
                int iconType = jsonObject.optInt("iconType");
                String iconInfo = jsonObject.optString("iconInfo");
                String name = jsonObject.optString("name");
                String packageName = jsonObject.optString("package");
                String path = jsonObject.optString("path");
                long totalSize = jsonObject.optLong("totalSize");
                long alreadyDownloadSize = jsonObject.optLong("alreadyDownloadSize");
                int state = jsonObject.optInt("state");
                int module = jsonObject.optInt("module");
                String downloadUrl = jsonObject.optString("downloadUrl");
                String pic = jsonObject.optString("pic");
                int tagid = jsonObject.optInt("tagid");
                String infoid = jsonObject.optString("infoid");
                long constructTime = jsonObject.optLong("constructTime", System.currentTimeMillis());

                DownloadBean bean = new DownloadBean(downloadUrl, path);
                bean.mTaskId = id;
                bean.mName = name;
                bean.mIconInfo = iconInfo;
                bean.mIconType = iconType;
                bean.mModule = module;

                bean.mPic = pic;
                bean.mTag = tagid;
                bean.mInfoId = infoid;

                bean.mPackageName = packageName;
                bean.setDlState(state);

                // A missing or non-boolean value falls back to true for each of these three flags.
                try {
                    bean.mShowInDlManage = jsonObject.getBoolean("hideDownload");
                } catch (Exception e) {
                    e.printStackTrace();
                    bean.mShowInDlManage = true;
                }
                try {
                    bean.mShowInNotificaton = jsonObject.getBoolean("hideNotification");
                } catch (Exception e) {
                    e.printStackTrace();
                    bean.mShowInNotificaton = true;
                }

                try {
                    bean.mIsApk = jsonObject.getBoolean("isapk");
                } catch (Exception e) {
                    e.printStackTrace();
                    bean.mIsApk = true;
                }

                bean.mDownloadSize = alreadyDownloadSize;
                bean.mTotleSize = totalSize;
                bean.mConstructTime = constructTime;

                // The saved state applied above is overwritten here, so every restored task ends
                // in state 7.
                bean.setDlState(7);
                // The stored alreadyDownloadSize assigned above is replaced by the bean's own
                // readDwonloadSize result.
                bean.mDownloadSize = bean.readDwonloadSize();

                addDownloadTask(bean);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the unfinished list first, then the completed and installed lists held by
     * mCompleteManager.
     */
    public void saveAllTaskInfo() {
        saveNotCompleteTask();
        mCompleteManager.saveDownlaodCompleteTask();
        mCompleteManager.saveInstalledTask();
    }

    public void readAllTaskInfo() {
        readNotDownloadCompleteTask();
        mCompleteManager.readDownloadCompleteTask();
        mCompleteManager.readInstalledTaskFromSD();
    }

}
