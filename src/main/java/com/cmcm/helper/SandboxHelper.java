/*
 * Static helpers for a sandbox that routes intents through stub components of the host package.
 * Most methods rewrite Intents. Encode/decode pairs pack an intent's original component, package,
 * action or flags into a marker category (":T-" or ":P-") so they can be restored later, and the
 * action-prefix methods namespace custom actions. Others cover file deletion and copying, MD5 hex,
 * packing job ids into bits, splitting account names around "|", and queries of processes and
 * tasks. The only shared state is sContext, which setContext must fill before isOtherAppOnTop
 * runs.
 */
package com.cmcm.helper;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.RemoteException;

import com.cmcm.sandbox.pm.SandboxPackageManager;
import com.cmcm.sandbox.reflect.ReflectFieldReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SandboxHelper {

    /**
     * Set only by setContext and read by isOtherAppOnTop, which throws a NullPointerException if
     * it is still null.
     */
    private static Context sContext;

    /**
     * Upper-case hex alphabet used by toHex, indexed by a nibble value 0–15.
     */
    private static final char[] HEX_DIGITS = new char[]{
            '0','1','2','3','4','5','6','7',
            '8','9','A','B','C','D','E','F'
    };

    /**
     * The action-prefix methods never add the custom prefix to actions that start with either of
     * these.
     */
    public static final String[] ACTION_PREFIXES = new String[]{
            "com.android.launcher.action",
            "android.intent.action"
    };

    /**
     * Deletes path and everything under it; if an individual delete fails, the result is not
     * reported.
     */
    public static void deletePath(String path) {
        File f = new File(path);
        deleteRecursive(f);
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory. A null
     * listFiles result skips straight to the delete attempt.
     */
    private static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteRecursive(f);
                }
            }
        }
        file.delete();
    }

    /**
     * Moves each direct subdirectory of from into toRoot under the same name. Plain files and
     * directories with single-character names stay where they are, and renameTo results are not
     * checked.
     */
    public static void moveSubdirectories(File from, String toRoot) {
        if (from.isDirectory()) {
            File[] files = from.listFiles();
            if (files != null) {
                for (File file : files) {
                    // For example, "lib" is moved but "a" is not.
                    if (file.isDirectory() && file.getName().length() > 1) {
                        file.renameTo(new File(toRoot + "/" + file.getName()));
                    }
                }
            }
        }
    }

    /**
     * Overwrites targetFile with buffer. A failure in close is swallowed, so it cannot replace an
     * exception thrown by write.
     */
    public static void writeBytes(File targetFile, byte[] buffer) throws IOException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(targetFile);
            output.write(buffer);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads the whole file into memory in 8 KB chunks; an empty file yields a zero-length array.
     */
    public static byte[] readBytes(File file) throws IOException {
        FileInputStream input = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            input = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            byte[] ret = output.toByteArray();
            output.close();
            return ret;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns 32 upper-case hex characters for the 16-byte digest, or null if the MD5 algorithm is
     * unavailable.
     */
    public static String md5(byte[] data)
    {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md.digest(data);
            result = toHex(md5Bytes);

        } catch (NoSuchAlgorithmException e) {
            Logger.d(TAG, "Md5 Fail");
            result = null;
        }
        return result;
    }

    /**
     * Writes two hex characters per byte, high nibble first; for example, byte 0xA5 gives "A5" and
     * an empty array gives "".
     */
    private static String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xf0 before the shift strips sign extension: byte 0xA5 widens to int
            // 0xFFFFFFA5, masks to 0xA5, and shifts to 10, giving 'A'.
            sb.append(HEX_DIGITS[(0xf0 & bytes[i]) >> 4]);
            sb.append(HEX_DIGITS[0x0f & bytes[i]]);
        }
        return sb.toString();
    }

    /**
     * Scans running app processes for a matching pid and returns null when none matches.
     */
    public static ActivityManager.RunningAppProcessInfo getProcessInfo(Context context, int pid) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo rpi : am.getRunningAppProcesses()) {
            if (rpi != null) {
                if (rpi.pid == pid) {
                    return rpi;
                }
            }
        }
        return null;
    }

    /**
     * Accepts a job only on API 21 and above, and only when its id fits in the low 24 bits (0 to
     * 0xFFFFFF). That leaves the top byte free for combineIds to hold a job service id.
     */
    public static boolean isValidJobInfo(JobInfo jobInfo) {
        if (jobInfo == null || Build.VERSION.SDK_INT < 21) {
            return false;
        }

        int jobId = jobInfo.getId();
        return jobId >= 0 && jobId < 0x01000000;
    }

    /**
     * Extracts bits 24–31. Because >> keeps the sign, an id with the top bit set gives a negative
     * result; for example, 0x85000001 yields -123.
     */
    public static int getHighByte(int id) {
        return (0xFF000000 & id) >> 24;
    }

    /**
     * Keeps bits 0–23, which is the job id part packed by combineIds.
     */
    public static int getLowBits(int id) {
        return 0x00FFFFFF & id;
    }

    /**
     * Packs the job id into the low 24 bits and the service id into the top 8. For example, jobId
     * 5 and jobServiceId 3 give 0x03000005; any service id bits shifted past bit 31 are lost.
     */
    public static int combineIds(int jobId, int jobServiceId) {
        return ((0x00FFFFFF & jobId) | (jobServiceId << 24));
    }

    private static final String EXTRA_JOB_SERVICE_ID = "jobServiceId";

    /**
     * Stored as an int extra; getJobServiceId returns -1 when it is absent.
     */
    public static void setJobServiceId(Intent intent, int id) {
        intent.putExtra(EXTRA_JOB_SERVICE_ID, id);
    }

    public static int getJobServiceId(Intent intent) {
        return intent.getIntExtra(EXTRA_JOB_SERVICE_ID, -1);
    }

    /**
     * Matches by substring, so any service class name containing "JobServiceStub" counts.
     */
    public static boolean isJobServiceStub(ServiceInfo serviceInfo) {
        return serviceInfo.name.contains("JobServiceStub");
    }

    /**
     * Adds "com.cmx.action_prefix:" to a custom action unless it is null, already prefixed, or
     * starts with a reserved prefix. The already-prefixed check stops repeated calls from stacking
     * the prefix. The intent is changed in place and returned.
     */
    public static Intent addActionPrefix(Intent intent) {
        String action = intent.getAction();
        if (action != null && !hasReservedPrefix(action) && !hasActionPrefix(action)) {
            // For example, "foo.ACTION" becomes "com.cmx.action_prefix:foo.ACTION", while
            // "android.intent.action.VIEW" stays unchanged.
            intent.setAction("com.cmx.action_prefix:" + action);
        }
        return intent;
    }

    /**
     * Undoes addActionPrefix in place. replace removes every occurrence of the prefix text, not
     * only the leading one.
     */
    public static Intent removeActionPrefix(Intent intent) {
        String action = intent.getAction();
        if(action != null && !hasReservedPrefix(action) && hasActionPrefix(action)) {
            intent.setAction(action.replace("com.cmx.action_prefix:", ""));
        }
        return intent;
    }

    /**
     * Builds a new action list in the original order, using the same prefix rule as
     * addActionPrefix, and writes it into the filter's mActions field by reflection. If the
     * reflective write throws IllegalAccessException, the filter keeps its original actions.
     */
    public static IntentFilter addPrefixToFilterActions(IntentFilter filter) {
        List<String> copyStrings = new ArrayList<>();
        Iterator<String> iterator = filter.actionsIterator();
            while (iterator.hasNext()) {
                String action = iterator.next();
                if (!hasReservedPrefix(action) && !hasActionPrefix(action)) {
                    copyStrings.add("com.cmx.action_prefix:" + action);
                } else {
                    copyStrings.add(action);
                }
            }

            try {
                ReflectFieldReader.setFieldValue(filter, "mActions", copyStrings);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        return filter;
    }

    /**
     * True when action starts with any entry of ACTION_PREFIXES.
     */
    private static boolean hasReservedPrefix(String action) {
        boolean reserved = false;
        for (String prefix : ACTION_PREFIXES) {
            if (action.startsWith(prefix)) {
                reserved = true;
                break;
            }
        }
        return reserved;
    }

    private static boolean hasActionPrefix(String action) {
        return action.startsWith("com.cmx.action_prefix:");
    }

    /**
     * Probes 12 × 3 categories of the form PROXY_STUB_ii_jj, with two-digit upper-case hex indexes
     * such as "_0B_02", and collects every activity in this package that matches, with meta-data.
     * An exception for one slot skips only that slot.
     */
    public static List<ActivityInfo> getProxyStubActivities(Context context) {
        List<ActivityInfo> list = new ArrayList<ActivityInfo>();
        final PackageManager pm = context.getPackageManager();
        final String pkgName = context.getPackageName();
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 3; j++) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setPackage(pkgName);
                    intent.addCategory("com.cmcm.sandbox.category.PROXY_STUB" + String.format("_%02X", i) + String.format("_%02X", j));
                    List<ResolveInfo> results = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
                    for (ResolveInfo info : results) {
                        list.add(info.activityInfo);
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        return list;
    }

    /**
     * Asks SandboxPackageManager only about names containing a dot; any other name, or a
     * RemoteException, gives false.
     */
    public static boolean checkPackageInstalled(String packageName) {
        boolean result = false;
        if (packageName.indexOf('.') != -1) {
            try {
                result = SandboxPackageManager.getInstance().checkPackage(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Unlike checkPackageInstalled, this has no dot check and no RemoteException handling.
     */
    public static boolean isPackageInstalled(String packageName) {
        return SandboxPackageManager.getInstance().isInstalled(packageName);
    }

    private static final String TAG = SandboxHelper.class.getSimpleName();

    /**
     * Joins with "|", turning a null first part into an empty one. For example, (null, "b") gives
     * "|b" and ("a", null) gives "a|null".
     */
    public static String joinWithSeparator(String first, String second) {
        return first == null ? "|" + second : first + "|" + second;
    }

    /**
     * True when joined contains "|" and either after is null or empty, or the text after the first
     * "|" equals it. For example, ("a|b", "b") is true and ("ab", "b") is false.
     */
    public static boolean equalsAfterSeparator(String joined, String after) {
        int separatorIndex = joined == null ? -1 : joined.indexOf("|");
        if (separatorIndex < 0) {
            return false;
        }
        if (after == null || after.length() == 0) {
            return true;
        }
        return joined.substring(separatorIndex + 1).equals(after);
    }

    /**
     * Returns the text before the first "|", null when "|" comes first, and the whole string when
     * there is none. For example, "a|b" gives "a" and "|b" gives null.
     */
    public static String getBeforeSeparator(String joined) {
        if (joined == null) {
            return null;
        }
        int separatorIndex = joined.indexOf("|");
        if (separatorIndex == 0) {
            return null;
        } else if (separatorIndex > 0) {
            return joined.substring(0, separatorIndex);
        }
        return joined;
    }

    /**
     * Returns the text after the first "|", or null when there is none; for example, "a|b|c" gives
     * "b|c".
     */
    public static String getAfterSeparator(String joined) {
        if (joined == null) {
            return null;
        }
        int separatorIndex = joined.indexOf("|");
        if (separatorIndex >= 0) {
            return joined.substring(separatorIndex + 1);
        }
        return null;
    }

    /**
     * Splits a name stored as "name|type" into a new Account with that name and type. Names
     * without "|" return the input unchanged.
     */
    public static Account restoreAccount(Account hackedAccount) {
        if (hackedAccount != null) {
            String after = SandboxHelper.getAfterSeparator(hackedAccount.name);
            if (after != null) {
                return new Account(getBeforeSeparator(hackedAccount.name), after);
            }
        }
        return hackedAccount;
    }

    /**
     * Reverses the two tagging encoders. It takes the first category starting with ":T-", drops it
     * from a copy, and restores the component, the package and, when present, the action; the
     * literal text "null" stands for a null value. It returns null when no such category exists.
     */
    public static Intent decodeTaggedIntent(Intent taggedIntent) {
        boolean isActionRestored = false;
        boolean intentHijacked = false;

        Intent originIntent = new Intent(taggedIntent);
        String taggedCategory = null;
        Set<String> categories = taggedIntent.getCategories();
        if (categories != null) {
            for (String cat : categories) {
                if (cat.startsWith(":T-")) {
                    originIntent.removeCategory(cat);
                    taggedCategory = cat;
                    intentHijacked = true;
                    break;
                }
            }
        }
        if (intentHijacked) {
            // After the leading marker is stripped, the text is either "component:T-package" or
            // "component:T-package:T-action". For example, ":T-a.b/.C:T-a.b:T-null" yields
            // component "a.b/.C", package "a.b" and action null.
            taggedCategory = taggedCategory.replaceFirst(":T-", "");
            String packageName = null;
            String action = null;
            String component = taggedCategory;
            if (taggedCategory.contains(":T-")) {
                String[] splits = taggedCategory.split(":T-");
                component = splits[0];
                packageName = splits[1];
                if (splits.length > 2) {
                    action = splits[2];
                    isActionRestored = true;
                }
            }
            // The action is changed only when a third field exists, so an intent tagged without an
            // action keeps its current action.
            if (isActionRestored) {
                if ("null".equals(action)) {
                    action = null;
                }
                originIntent.setAction(action);
            }
            if ("null".equals(packageName)) {
                packageName = null;
            }
            originIntent.setPackage(packageName);

            if ("null".equals(component)) {
                component = null;
            }
            if (component != null) {
                originIntent.setComponent(ComponentName.unflattenFromString(component));
            } else {
                originIntent.setComponent(null);
            }
            return originIntent;
        }
        return null;
    }

    /**
     * Points a copy at componentName with no package, and stores the original flattened component
     * and package in a ":T-" category, writing absent values as "null". The action is left as it
     * is.
     */
    public static Intent encodeTaggedIntent(Intent originIntent, ComponentName componentName) {
        final Intent taggedIntent = new Intent(originIntent);
        final ComponentName oldComponentName = taggedIntent.getComponent();
        final String pkgName = taggedIntent.getPackage();
        taggedIntent.setComponent(componentName);
        taggedIntent.setPackage(null);
        taggedIntent.addCategory(":T-" + (null != oldComponentName ? oldComponentName.flattenToString() : null) + ":T-" + pkgName);
        return taggedIntent;
    }

    /**
     * Like encodeTaggedIntent, but it also replaces the action and records the old one as a third
     * field, which decodeTaggedIntent restores.
     */
    public static Intent encodeTaggedIntentWithAction(String action, Intent originIntent, ComponentName componentName) {
        final Intent taggedIntent = new Intent(originIntent);
        final String oldAction = originIntent.getAction();
        final ComponentName oldComponentName = originIntent.getComponent();
        final String pkgName = taggedIntent.getPackage();
        taggedIntent.setAction(action);
        taggedIntent.setPackage(null);
        taggedIntent.setComponent(componentName);
        taggedIntent.addCategory(":T-" + (null != oldComponentName ? oldComponentName.flattenToString() : null) + ":T-" + pkgName + ":T-" + oldAction);
        return taggedIntent;
    }

    /**
     * Removes the ":A-ActionKillSelf" marker and reports whether it was present, stopping at the
     * first match.
     */
    public static boolean consumeKillSelfCategory(Intent intent) {
        Set<String> categories = intent.getCategories();
        if (categories == null) {
            return false;
        }
        for (String category : categories) {
            if (":A-ActionKillSelf".equals(category)) {
                intent.removeCategory(category);
                return true;
            }
        }
        return false;
    }

    /**
     * Same consume pattern for the "com.cmcm.sandbox.EXTRA_ACTION" marker.
     */
    public static boolean consumeExtraActionCategory(Intent intent) {
        Set<String> categories = intent.getCategories();
        if (categories == null) {
            return false;
        }
        for (String category : categories) {
            if ("com.cmcm.sandbox.EXTRA_ACTION".equals(category)) {
                intent.removeCategory(category);
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a category "com.cmcm.sandbox.EXTRA_TYPE<n>", removes it and returns n, or 0 when there
     * is none; for example, "…EXTRA_TYPE3" returns 3. A non-numeric suffix throws
     * NumberFormatException before anything is removed.
     */
    public static int consumeExtraTypeCategory(Intent intent) {
        Set<String> categories = intent.getCategories();
        if (categories == null) {
            return 0;
        }
        for (String category : categories) {
            if (category.startsWith("com.cmcm.sandbox.EXTRA_TYPE")) {
                int type = Integer.parseInt(category.replaceFirst("com.cmcm.sandbox.EXTRA_TYPE", ""));
                intent.removeCategory(category);
                return type;
            }
        }
        return 0;
    }

    /**
     * If the filter lists the intent's action, returns a copy with the component cleared.
     * Otherwise it builds a new intent with the last action the loop read from the filter, and
     * attaches the original as the OldBroadcastIntent extra, which unwrapBroadcastIntent restores.
     */
    public static Intent wrapBroadcastIntent(Intent oldIntent, IntentFilter intentFilter) {
        boolean actionOK = false;
        String action = null;
        Intent intent = new Intent(oldIntent);
        intent.setComponent(null);
        String oldAction =  oldIntent.getAction();
        for (Iterator<String> iter = intentFilter.actionsIterator(); iter.hasNext();) {
            action = iter.next();
            if (action.equals(oldAction)) {
                actionOK = true;
                break;
            }
        }
        if (!actionOK) {
            intent = new Intent(action);
            try {
                intent.putExtra("com.cmcm.sandbox.OldBroadcastIntent", oldIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * Returns a copy of the wrapped original when one is present, otherwise a copy of the input;
     * lookup exceptions are printed and the plain copy is returned.
     */
    public static Intent unwrapBroadcastIntent(Intent intent) {
        Intent newIntent = new Intent(intent);
        try {
            Intent oldIntent = newIntent.getParcelableExtra("com.cmcm.sandbox.OldBroadcastIntent");
            if (oldIntent != null) {
                newIntent = new Intent(oldIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newIntent;
    }

    /**
     * Points a copy at the stub and records, in a ":P-" category, the original flattened component
     * (empty when there is none) and the flags at encode time, such as ":P-a.b/.C:P-0".
     */
    public static Intent encodeProxyIntent(Intent originIntent, ComponentName stubComponentName) {
        final Intent proxyIntent = new Intent(originIntent);
        final ComponentName originComponentName = proxyIntent.getComponent();
        proxyIntent.setComponent(stubComponentName);
        proxyIntent.addCategory(":P-" + (null != originComponentName ? originComponentName.flattenToString() : "") + ":P-" + proxyIntent.getFlags());
        return proxyIntent;
    }

    /**
     * Takes the first ":P-" category and returns null when there are no categories or no marker.
     * Splitting ":P-comp:P-flags" gives ["", comp, flags], which explains the length check and the
     * use of indexes 1 and 2. A category like ":P-:P-0" splits to ["", "", "0"].
     */
    public static Intent decodeProxyIntent(Intent proxyIntent) {
        Intent theIntent = new Intent(proxyIntent);
        Set<String> categories = proxyIntent.getCategories();
        if (categories == null) {
            return null;
        }
        String proxyCategory = null;
        for (String cat : categories) {
            if (cat.startsWith(":P-")) {
                theIntent.removeCategory(cat);
                proxyCategory = cat;
                break;
            }
        }
        if (null != proxyCategory) {
            String[] splits = proxyCategory.split(":P-");
            if (splits.length > 2) {
                String flatComponent = splits[1];
                // An empty field means the original intent had no component, so the restored
                // intent gets none.
                if (flatComponent != null && flatComponent.isEmpty()) {
                    flatComponent = null;
                }
                if (flatComponent != null) {
                    theIntent.setComponent(ComponentName.unflattenFromString(flatComponent));
                } else {
                    theIntent.setComponent(null);
                }
                // A missing or malformed flags field is only logged, and the intent keeps the
                // flags it was copied with.
                try {
                    String flagString = splits[2];
                    if (flagString != null && !flagString.isEmpty()) {
                        int originFlags = Integer.parseInt(flagString);
                        theIntent.setFlags(originFlags);
                    } else {
                        Logger.w(TAG, " got a invalid flag:" + flagString);
                    }
                } catch (Exception e) {
                    Logger.w(TAG, " restore flag error", e);
                }
            }
            return theIntent;
        }
        return null;
    }

    /**
     * Compares the top task's package with this app's own package, looking only at the most recent
     * task.
     */
    public static boolean isOtherAppOnTop() {
        ActivityManager am = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        return !taskInfos.isEmpty() && !taskInfos.get(0).topActivity.getPackageName().equals(sContext.getPackageName());
    }

    public static void setContext(Context context) {
        sContext = context;
    }
}
