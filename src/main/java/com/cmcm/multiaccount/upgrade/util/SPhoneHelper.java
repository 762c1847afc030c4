/*
 * Collects device facts: build and package identity, screen, telephony identifiers, storage
 * capacity, CPU, RAM, kernel, USB gadget attributes and network state. Values come either from
 * Android framework services or from reading Linux /proc, /sys and /etc text files line by line.
 * When a file is absent or a read fails, the readers fall back to an empty string, 0 or a zero
 * array. The only mutable shared state is the static CPU-count cache behind isCpuSingleCore, which
 * getCpuCount fills on the first call. getUUID builds on getIMEI, getNetType on isWiFiActive and
 * isMobile2G, and the six media-size methods on queryMediaSize.
 */
package com.cmcm.multiaccount.upgrade.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Pattern;

public final class SPhoneHelper {

    private static final String FILE_PATH_FB0 = "/dev/graphics/fb0";
    /**
     * Paths parsed by getCpuType, getCpuMaxFreq, getKernelType, getSdCardPath and getRamSize
     * respectively; each parser checks exists() before opening, so a device without the file gets
     * that parser's default.
     */
    private static final String FILE_PATH_CPU = "/proc/cpuinfo";
    private static final String FILE_PATH_CPU_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String FILE_PATH_KERNEL = "/proc/version";
    private static final String FILE_PATH_VOLD = "/etc/vold.fstab";
    private static final String FILE_PATH_RAM = "/proc/meminfo";
    /**
     * Directory whose cpuN children getCpuCount counts through CpuFilter.
     */
    private static final String DIR_PATH_CPU_NUM = "/sys/devices/system/cpu";
    /**
     * Character buffer size for each BufferedReader over these small text files.
     */
    private static final int READ_BUFFER_SIZE = 8192;
    private static final String BATTERY_UEVENT = "/sys/class/power_supply/battery/uevent";
    private static final String USB_UEVENT = "/sys/class/power_supply/usb/uevent";
    private static final String AC_UEVENT = "/sys/class/power_supply/ac/uevent";
    /**
     * USB gadget attributes; getPhonePid, getPhoneVid and getPhoneSerial each return the first
     * line of one of them.
     */
    private static final String FILE_PATH_PID = "/sys/class/android_usb/android0/idProduct";
    private static final String FIlE_PATH_VID = "/sys/class/android_usb/android0/idVendor";
    private static final String FILE_PATH_SERIAL = "/sys/class/android_usb/android0/iSerial";
    /**
     * Width to which getUUID left-pads the IMEI with zeros.
     */
    public static final int UUID_LENGTH = 32;

    /**
     * Width to which getIMSI left-pads the subscriber id with zeros.
     */
    private static final int IMSI_LENGTH = 20;
    /**
     * Cached result of getCpuCount, meaningful only once sHasCalCpuSingleCore is true;
     * isCpuSingleCore writes both on its first call.
     */
    private static int sCpuCount;
    private static boolean sHasCalCpuSingleCore = false;

    /**
     * Brand string that isXiaomi compares Build.BRAND against.
     */
    public static final String XIAO_MI_BRAND = "Xiaomi";

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER;
    }

    /**
     * Looks up this app's own PackageInfo with no extra flags; returns null for a null context, or
     * prints the stack trace and returns null when the lookup throws.
     */
    private static PackageInfo GetPackageInfo(Context context) {
        PackageInfo pi = null;
        if (null != context) {
            try {
                pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return pi;
    }

    /**
     * Returns 0 when GetPackageInfo yields null, so callers cannot tell a failed lookup from a
     * real version code of 0.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        PackageInfo pi = GetPackageInfo(context);
        if (null != pi) {
            versionCode = pi.versionCode;
        }
        return versionCode;
    }

    /**
     * Returns the country part of the current configuration locale, e.g. US for en_US, and an
     * empty string when the locale has no country; a null context throws.
     */
    public static String getSysLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Formats the current display metrics as width x height in pixels, e.g. 1080x1920; returns an
     * empty string for a null context.
     */
    public static String getScreenSize(Context context) {
        String result = "";
        if (null != context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (null != dm) {
                result = String.format("%dx%d", dm.widthPixels, dm.heightPixels);
            }
        }
        return result;
    }

    public static int getPhoneSDKByInt() {
        int nSDK = 0;
        try {
            nSDK = Build.VERSION.SDK_INT;
        } catch (Exception ex) {
            // do nothing
        }
        return nSDK;
    }

    /**
     * Maps the API level to a release label, e.g. 19 gives 4.4 and 22 gives 5.1; any level above
     * 22, and any level not listed such as 0, falls to the default >5.1.
     */
    public static String getPhoneSdkByString() {
        String strSDK = "";
        try {
            switch (Build.VERSION.SDK_INT) {
            case 1:
                strSDK = "1.0";
                break;
            case 2:
                strSDK = "1.1";
                break;
            case 3:
                strSDK = "1.5";
                break;
            case 4:
                strSDK = "1.6";
                break;
            case 5:
                strSDK = "2.0";
                break;
            case 6:
                strSDK = "2.0.1";
                break;
            case 7:
                strSDK = "2.1";
                break;
            case 8:
                strSDK = "2.2";
                break;
            case 9:
                strSDK = "2.3";
                break;
            case 10:
                strSDK = "2.3.3";
                break;
            case 11:
                strSDK = "3.0";
                break;
            case 12:
                strSDK = "3.1";
                break;
            case 13:
                strSDK = "3.2";
                break;
            case 14:
                strSDK = "4.0";
                break;
            case 15:
                strSDK = "4.0.3";
                break;
            case 16:
                strSDK = "4.1.2";
                break;
            case 17:
                strSDK = "4.2.2";
                break;
            case 18:
                strSDK = "4.3";
                break;
            case 19:
                strSDK = "4.4";
                break;
            case 20:
                strSDK = "4.4W";
                break;
            case 21:
                strSDK = "5.0";
                break;
            case 22:
                strSDK = "5.1";
                break;
            default:
                strSDK = ">5.1";
                break;
            }
        } catch (Exception e) {
            // do nothing
        }
        return strSDK;
    }

    public static String getFirmware() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns an empty string only for a null context or a missing service; otherwise it returns
     * whatever getDeviceId gives, which can be null, unlike getIMEI below.
     */
    public static String getImei(Context context) {
        String imei = "";
        if (null != context) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                imei = tm.getDeviceId();
            }
        }
        return imei;
    }

    /**
     * Returns {total bytes, available bytes} of the file system holding the path, each computed as
     * block count times block size, e.g. 1000 blocks of 4096 bytes give 4096000; both stay 0 when
     * the path is null or does not exist.
     */
    public static long[] getMemorySize(String pstrPath) {
        long[] lnMemory = {
                0, 0
        };
        if (null != pstrPath) {
            File rootFile = new File(pstrPath);
            if (null != rootFile && rootFile.exists()) {
                StatFs fs = new StatFs(pstrPath);
                if (null != fs) {
                    long lnBlockSize = fs.getBlockSize();
                    long lnTotalBlockCount = fs.getBlockCount();
                    long lnAvailableBlockCount = fs.getAvailableBlocks();

                    lnMemory[0] = lnTotalBlockCount * lnBlockSize;
                    lnMemory[1] = lnAvailableBlockCount * lnBlockSize;
                }
            }
        }
        return lnMemory;
    }

    /**
     * Path of the primary external storage directory as reported by Environment.
     */
    public static String getEnvironmentPath() {
        File sdcardDir = Environment.getExternalStorageDirectory();
        String sdcardPath = sdcardDir.getPath();
        return sdcardPath;
    }

    /**
     * Scans vold.fstab for the first line that starts with dev_mount, contains both sdcard and
     * auto, and has sdcard in its second field, then returns the third field. E.g. dev_mount
     * sdcard /mnt/sdcard auto ... splits on whitespace into dev_mount, sdcard, /mnt/sdcard, so
     * /mnt/sdcard is returned. Returns an empty string when the file is missing, nothing matches,
     * or reading fails.
     */
    public static String getSdCardPath() {
        String pathStr = "";
        String[] pathStrArray = null;
        String forwardStr = "dev_mount";
        String backwardStr = "sdcard";
        String realStr = "auto";
        FileReader reader = null;
        BufferedReader bufReader = null;

        File file = new File(FILE_PATH_VOLD);
        if (null == file) {
            return pathStr;
        }
        if (!file.exists()) {
            return pathStr;
        }

        try {
            reader = new FileReader(FILE_PATH_VOLD);
            if (null == reader) {
                return pathStr;
            }
            bufReader = new BufferedReader(reader, READ_BUFFER_SIZE);
            if (null == bufReader) {
                return pathStr;
            }

            while (true) {
                String strLine = bufReader.readLine();
                // A null line fails this test and then ends the loop below, so end of file is
                // reached only after every line has been tried.
                if (null != strLine && !strLine.equals("") && strLine.startsWith(forwardStr)
                        && strLine.contains(backwardStr) && strLine.contains(realStr)) {
                    pathStrArray = strLine.split("\\s+");
                    if (null == pathStrArray) {
                        break;
                    }
                    int arrayLength = pathStrArray.length;
                    if (1 + 1 <= arrayLength) {
                        if (pathStrArray[0 + 1].contains(backwardStr)) {
                            pathStr = pathStrArray[0 + 2];
                            break;
                        }
                    }
                }

                if (null == strLine) {
                    break;
                }
            }
        } catch (IOException e) {
            return pathStr;
        } finally {
            // Both readers are closed here even after the early returns inside the try; errors
            // from close are ignored.
            if (null != bufReader) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return pathStr;
    }

    /**
     * Counts the children of /sys/devices/system/cpu that CpuFilter accepts, i.e. cpu0 through
     * cpu9. Returns 1 when the directory is missing or cannot be listed, and 0 when the listing is
     * empty.
     */
    public static int getCpuCount() {
        int nCpuCount = 1;
        File file = new File(DIR_PATH_CPU_NUM);
        if (null != file && file.exists()) {
            CpuFilter af = new CpuFilter();
            if (null != af) {
                File[] childFiles = file.listFiles(af);
                if (null != childFiles) {
                    nCpuCount = childFiles.length;
                }
            }
        }
        return nCpuCount;
    }

    /**
     * Computes the CPU count on the first call only and caches it in sCpuCount for later calls.
     * Any count other than 1, including 0, is reported as not single core.
     */
    public static boolean isCpuSingleCore() {
        boolean bCpuSingleCore = true;
        if (!sHasCalCpuSingleCore) {
            sHasCalCpuSingleCore = true;
            sCpuCount = getCpuCount();
        }
        if (1 != sCpuCount) {
            bCpuSingleCore = false;
        }
        return bCpuSingleCore;
    }

    /**
     * Returns the text after the first colon-space on the first /proc/cpuinfo line beginning with
     * Processor, e.g. Processor : ARMv7 rev 1 gives ARMv7 rev 1. A Processor line with nothing
     * after the separator is skipped and scanning continues. The prefix test is case-sensitive, so
     * lines starting with lowercase processor do not match.
     */
    public static String getCpuType() {
        String strCpuType = "";
        FileReader reader = null;
        BufferedReader bufReader = null;

        File file = new File(FILE_PATH_CPU);
        if (null == file) {
            return strCpuType;
        }
        if (!file.exists()) {
            return strCpuType;
        }

        try {
            reader = new FileReader(FILE_PATH_CPU);
            if (null == reader) {
                return strCpuType;
            }
            bufReader = new BufferedReader(reader, READ_BUFFER_SIZE);
            if (null == bufReader) {
                return strCpuType;
            }

            while (true) {
                String strLine = bufReader.readLine();
                if (null != strLine && !strLine.equals("") && true == strLine.startsWith("Processor")) {
                    int nIndex = strLine.indexOf(": ");
                    if (nIndex + 2 < strLine.length()) {
                        strCpuType = strLine.substring(nIndex + 2);
                        break;
                    }
                }

                if (null == strLine) {
                    break;
                }
            }
        } catch (IOException e) {
            return strCpuType;
        } finally {
            if (null != bufReader) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return strCpuType;
    }

    /**
     * Parses the first non-empty line of cpuinfo_max_freq as a long, in whatever unit the file
     * uses; returns 0 when the file is missing or empty, or on an I/O error.
     */
    public static long getCpuMaxFreq() {
        long lnCpuFreq = 0;
        FileReader reader = null;
        BufferedReader bufReader = null;

        File file = new File(FILE_PATH_CPU_FREQ);
        if (null == file) {
            return lnCpuFreq;
        }
        if (!file.exists()) {
            return lnCpuFreq;
        }

        try {
            reader = new FileReader(FILE_PATH_CPU_FREQ);
            if (null == reader) {
                return lnCpuFreq;
            }
            bufReader = new BufferedReader(reader, READ_BUFFER_SIZE);
            if (null == bufReader) {
                return lnCpuFreq;
            }

            while (true) {
                String strLine = bufReader.readLine();
                // Blank lines are skipped; the first line with content decides the result.
                if (null != strLine && !strLine.equals("")) {
                    lnCpuFreq = Long.parseLong(strLine);
                    break;
                }

                if (null == strLine) {
                    break;
                }
            }
        } catch (IOException e) {
            return lnCpuFreq;
        } finally {
            if (null != bufReader) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return lnCpuFreq;
    }

    /**
     * Reads only the first line of /proc/version; if it starts with Linux and contains version,
     * returns the third whitespace field, e.g. Linux version 3.10.49-g1 (...) gives 3.10.49-g1.
     * Returns an empty string otherwise.
     */
    public static String getKernelType() {
        String strKernelType = "";
        FileReader reader = null;
        BufferedReader bufReader = null;

        File file = new File(FILE_PATH_KERNEL);
        if (null == file) {
            return strKernelType;
        }
        if (!file.exists()) {
            return strKernelType;
        }

        try {
            reader = new FileReader(FILE_PATH_KERNEL);
            if (null == reader) {
                return strKernelType;
            }
            bufReader = new BufferedReader(reader, READ_BUFFER_SIZE);
            if (null == bufReader) {
                return strKernelType;
            }

            while (true) {
                String strLine = bufReader.readLine();
                if (null != strLine && !strLine.equals("") && strLine.startsWith("Linux") && strLine.contains("version")) {
                    String[] strArray = strLine.split("\\s+");
                    if (null == strArray) {
                        break;
                    }
                    int arrayLength = strArray.length;
                    if (1 + 1 <= arrayLength) {
                        strKernelType = strArray[2];
                        break;
                    }
                }

                // only the first line is examined
                break;
            }
        } catch (IOException e) {
            return strKernelType;
        } finally {
            if (null != bufReader) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return strKernelType;
    }

    /**
     * Returns the number from the MemTotal line of /proc/meminfo as written, e.g. MemTotal:
     * 1893624 kB gives 1893624, so the unit is the one the line states, not bytes. Returns 0 if
     * the line is absent or reading fails.
     */
    public static long getRamSize() {
        long lnRamSize = 0;
        FileReader reader = null;
        BufferedReader bufReader = null;

        File file = new File(FILE_PATH_RAM);
        if (null == file) {
            return lnRamSize;
        }
        if (!file.exists()) {
            return lnRamSize;
        }

        try {
            reader = new FileReader(FILE_PATH_RAM);
            if (null == reader) {
                return lnRamSize;
            }
            bufReader = new BufferedReader(reader, READ_BUFFER_SIZE);
            if (null == bufReader) {
                return lnRamSize;
            }

            while (true) {
                String strLine = bufReader.readLine();
                if (null != strLine && !strLine.equals("") && strLine.startsWith("MemTotal")) {
                    // Splitting on whitespace puts the label at index 0, the number at index 1 and
                    // the unit at index 2.
                    String[] strArray = strLine.split("\\s+");
                    if (null == strArray) {
                        break;
                    }
                    int arrayLength = strArray.length;
                    if (1 <= arrayLength) {
                        lnRamSize = Long.parseLong(strArray[1]);
                        break;
                    }
                }

                if (null == strLine) {
                    break;
                }
            }
        } catch (IOException e) {
            return lnRamSize;
        } finally {
            if (null != bufReader) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return lnRamSize;
    }

    /**
     * Maps the external storage state string to a code: removed 0, mounted 1, shared 2, bad
     * removal 3, checking 4, mounted read-only 5, no file system 6, unmountable 7, unmounted 8,
     * and 9 for any other state.
     */
    public static int getSdState() {
        int ret = 9;
        String flag = Environment.getExternalStorageState();

        if (flag.equals(Environment.MEDIA_REMOVED)) {
            ret = 0;
        } else if (flag.equals(Environment.MEDIA_MOUNTED)) {
            ret = 1;
        } else if (flag.equals(Environment.MEDIA_SHARED)) {
            ret = 2;
        } else if (flag.equals(Environment.MEDIA_BAD_REMOVAL)) {
            ret = 3;
        } else if (flag.equals(Environment.MEDIA_CHECKING)) {
            ret = 4;
        } else if (flag.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            ret = 5;
        } else if (flag.equals(Environment.MEDIA_NOFS)) {
            ret = 6;
        } else if (flag.equals(Environment.MEDIA_UNMOUNTABLE)) {
            ret = 7;
        } else if (flag.equals(Environment.MEDIA_UNMOUNTED)) {
            ret = 8;
        } else {
            ret = 9;
        }
        return ret;
    }

    /**
     * True only when the path is non-null and the process can both read and write it; a missing
     * path fails both checks.
     */
    public static boolean isStorageEnable(String filePath) {
        boolean bStorageEnable = false;
        if (null != filePath) {
            File d = new File(filePath);
            if ((null != d) && d.canRead() && d.canWrite()) {
                bStorageEnable = true;
            }
        }
        return bStorageEnable;
    }

    /**
     * The six media methods differ only in the content URI; each passes the size column to
     * queryMediaSize and returns 0 for a null context.
     */
    public static long getInternalAllImageSize(Context context) {
        long lnImageSize = 0;
        if (null != context) {
            Uri uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            String strProjection = MediaStore.MediaColumns.SIZE;
            lnImageSize = queryMediaSize(context, uri, strProjection);
        }
        return lnImageSize;
    }

    public static long getExternalAllImageSize(Context context) {
        long lnImageSize = 0;
        if (null != context) {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String strProjection = MediaStore.MediaColumns.SIZE;
            lnImageSize = queryMediaSize(context, uri, strProjection);
        }
        return lnImageSize;
    }

    public static long getExternalAllVideoSize(Context context) {
        long lnVideoSize = 0;
        if (null != context) {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String strProjection = MediaStore.MediaColumns.SIZE;
            lnVideoSize = queryMediaSize(context, uri, strProjection);
        }
        return lnVideoSize;
    }

    public static long getInternalAllVideoSize(Context context) {
        long lnVideoSize = 0;
        if (null != context) {
            Uri uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            String strProjection = MediaStore.MediaColumns.SIZE;
            lnVideoSize = queryMediaSize(context, uri, strProjection);
        }
        return lnVideoSize;
    }

    public static long getInternalAllMusicSize(Context context) {
        long lnMusicSize = 0;
        if (null != context) {
            Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            String strProjection = MediaStore.MediaColumns.SIZE;
            lnMusicSize = queryMediaSize(context, uri, strProjection);
        }
        return lnMusicSize;
    }

    public static long getExternalAllMusicSize(Context context) {
        long lnMusicSize = 0;
        if (null != context) {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String strProjection = MediaStore.MediaColumns.SIZE;
            lnMusicSize = queryMediaSize(context, uri, strProjection);
        }
        return lnMusicSize;
    }

    /**
     * Queries every row of the URI with all columns and adds the strProjection column of each row,
     * parsed as a long, e.g. rows of 100 and 250 give 350. An exception, such as a missing column
     * or a null or non-numeric size, stops the walk and the sum reached so far is returned. A
     * non-null cursor is closed in finally.
     */
    public static long queryMediaSize(Context context, Uri uri, String strProjection) {
        long lnMediaSize = 0;
        if ((null != context) && (null != uri) && (null != strProjection)) {
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(uri, null, null, null, null);
                if (null != cursor) {
                    cursor.getCount();
                    // On an empty cursor moveToFirst leaves it after the last row, so the loop
                    // body never runs and 0 is returned.
                    cursor.moveToFirst();
                    while (false == cursor.isAfterLast()) {
                        int nSizeColumn = cursor.getColumnIndexOrThrow(strProjection);
                        String strSize = cursor.getString(nSizeColumn);
                        lnMediaSize = lnMediaSize + Long.parseLong(strSize);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                // do nothing
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return lnMediaSize;
    }

    /**
     * Returns the first line of the USB gadget idProduct file, or an empty string when the file is
     * missing, empty or unreadable; getPhoneVid and getPhoneSerial do the same for idVendor and
     * iSerial.
     */
    public static String getPhonePid() {
        String strPid = "";
        FileReader reader = null;
        BufferedReader bufReader = null;

        File file = new File(FILE_PATH_PID);
        if ((null != file) && file.exists()) {
            try {
                reader = new FileReader(FILE_PATH_PID);
                if (null != reader) {
                    bufReader = new BufferedReader(reader, READ_BUFFER_SIZE);
                    if (null != bufReader) {
                        String strLine = bufReader.readLine();
                        if (null != strLine && strLine.length() > 0) {
                            strPid = strLine;
                        }

                        bufReader.close();
                        reader.close();
                    }
                }
            } catch (FileNotFoundException e) {
                // do nothing
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strPid;
    }

    public static String getPhoneVid() {
        String strVid = "";
        FileReader reader = null;
        BufferedReader bufReader = null;

        File file = new File(FIlE_PATH_VID);
        if ((null != file) && file.exists()) {
            try {
                reader = new FileReader(FIlE_PATH_VID);
                if (null != reader) {
                    bufReader = new BufferedReader(reader, READ_BUFFER_SIZE);
                    if (null != bufReader) {
                        String strLine = bufReader.readLine();
                        if (null != strLine && strLine.length() > 0) {
                            strVid = strLine;
                        }

                        bufReader.close();
                        reader.close();
                    }
                }
            } catch (FileNotFoundException e) {
                // do nothing
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strVid;
    }

    public static String getPhoneSerial() {
        String strSerial = "";
        FileReader reader = null;
        BufferedReader bufReader = null;

        File file = new File(FILE_PATH_SERIAL);
        if ((null != file) && file.exists()) {
            try {
                reader = new FileReader(FILE_PATH_SERIAL);
                if (null != reader) {
                    bufReader = new BufferedReader(reader, READ_BUFFER_SIZE);
                    if (null != bufReader) {
                        String strLine = bufReader.readLine();
                        if (null != strLine && strLine.length() > 0) {
                            strSerial = strLine;
                        }
                        bufReader.close();
                        reader.close();
                    }
                }
            } catch (FileNotFoundException e) {
                // do nothing
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strSerial;
    }

    /**
     * Reads the key ro.serialno from the Java system properties, defaulting to unknown; below API
     * 9, or if the lookup throws, the result stays empty.
     */
    public static String getPhoneSn() {
        String strSN = "";
        try {
            if (Build.VERSION.SDK_INT >= 9) {
                strSN = System.getProperty("ro.serialno", "unknown");
            }
        } catch (Exception e) {
            // do nothing
        }
        return strSN;
    }

    // Returns the first non-loopback address of any network interface, or null
    public static String getPhoneIPAddress() {
        // Enumeration order decides which address wins, so an IPv6 address can be returned ahead
        // of an IPv4 one; any exception also yields null.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            // do nothing
        } catch (Exception ex2) {
            // do nothing
        }
        return null;
    }

    /**
     * Returns 3 for a connected Wi-Fi network that isWiFiActive confirms, 1 for a connected mobile
     * network whose subtype isMobile2G accepts, 2 for any other connected non-Wi-Fi network, and 0
     * when nothing is connected or Wi-Fi has no address. E.g. an LTE connection is not in the
     * isMobile2G list and gives 2.
     */
    public static int getNetType(Context context) {
        int nNetType = 0;
        if (null != context) {
            ConnectivityManager conn = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != conn) {
                // getActiveNetworkInfo is null when no default network exists, and the method then
                // returns 0.
                NetworkInfo info = conn.getActiveNetworkInfo();
                if ((info != null) && info.isConnected()) {
                    int nType = info.getType();
                    if (ConnectivityManager.TYPE_WIFI == nType) {
                        if (isWiFiActive(context)) {
                            nNetType = 3;
                        }
                    } else {
                        int nSubType = info.getSubtype();
                        if (isMobile2G(nSubType)) {
                            nNetType = 1;
                        } else {
                            nNetType = 2;
                        }
                    }
                }
            }
        }
        return nNetType;

    }

    /**
     * Wi-Fi counts as active only when the connection info carries a non-zero IPv4 address and
     * Wi-Fi is enabled; a null WifiInfo leaves the address at 0 and so gives false.
     */
    public static boolean isWiFiActive(Context context) {
        boolean bWiFiActive = false;
        if (null != context) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo winfo = wifiManager.getConnectionInfo();

            int ip = 0;
            if (winfo != null) {
                ip = winfo.getIpAddress();
            }
            bWiFiActive = ip != 0 && wifiManager.isWifiEnabled();
        }
        return bWiFiActive;
    }

    /**
     * Subtypes that getNetType reports as 1: GPRS, EDGE, UMTS and 1xRTT; any other subtype gives
     * 2.
     */
    private static boolean isMobile2G(int networktype) {
        return TelephonyManager.NETWORK_TYPE_GPRS == networktype
                || TelephonyManager.NETWORK_TYPE_EDGE == networktype
                || TelephonyManager.NETWORK_TYPE_UMTS == networktype
                || TelephonyManager.NETWORK_TYPE_1xRTT == networktype;
    }

    /**
     * Left-pads the subscriber id with zeros to IMSI_LENGTH characters, e.g. a 15-digit id gets 5
     * leading zeros. A null id gives 20 zeros, and an id longer than 20 is returned unpadded. Only
     * a null context returns an empty string.
     */
    public static String getIMSI(Context context) {
        String strImsi = "";
        if (null == context) {
            return strImsi;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String strSubscriberId = tm.getSubscriberId();
        int nSubscriberLength = 0;
        if (null != strSubscriberId) {
            nSubscriberLength = strSubscriberId.length();
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < (IMSI_LENGTH - nSubscriberLength); i++) {
            builder.append('0');
        }

        if (null != strSubscriberId) {
            builder.append(strSubscriberId);
        }
        strImsi = builder.toString();
        return strImsi;
    }

    /**
     * True only when Build.BRAND equals XIAO_MI_BRAND exactly; the comparison is case-sensitive,
     * so a brand in different case does not match.
     */
    public static boolean isXiaomi() {
        String curBrand = getPhoneBrand();
        return ((null != curBrand) && curBrand.equals(XIAO_MI_BRAND)) ? true : false;
    }

    /**
     * From API 14 on, looks up Environment.isExternalStorageEmulated by reflection and invokes it;
     * because the method is static, the receiver argument is ignored. Below API 14, or on any
     * reflection failure, the result is false.
     */
    public static boolean isExtStorageEmulated() {
        boolean emulated = false;
        if (14 <= Build.VERSION.SDK_INT) {
            try {
                Class<?> clazz = Class.forName("android.os.Environment");
                Method method = clazz.getMethod("isExternalStorageEmulated");
                emulated = (Boolean) method.invoke(clazz.getClass());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return emulated;
    }

    /**
     * Bytes available to this app on the primary external storage: available blocks times block
     * size, the same figure as element 1 of getMemorySize for that path.
     */
    public static long getSDFreeSize() {
        // 取得SD卡文件路径
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        // 获取单个数据块的大小(Byte)
        long blockSize = sf.getBlockSize();
        long freeBlocks = sf.getAvailableBlocks();
        // 返回SD卡空闲大小
        return freeBlocks * blockSize; // 单位Byte
    }

    /**
     * Same calculation for a caller-given path; unlike getMemorySize, StatFs is built without a
     * null or existence check.
     */
    public static long getSdcardFreeSize(String cacheSdcardPath) {
        StatFs sf = new StatFs(cacheSdcardPath);
        // 获取单个数据块的大小(Byte)
        long blockSize = sf.getBlockSize();
        long freeBlocks = sf.getAvailableBlocks();
        // 返回SD卡空闲大小
        return freeBlocks * blockSize; // 单位Byte
    }

    /**
     * Accepts names made of cpu followed by exactly one digit, because Pattern.matches requires
     * the whole name to match; cpu10 and cpufreq are rejected.
     */
    static class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            if (null != pathname) {
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Sums the first seven counters of the aggregate cpu line in /proc/stat (user, nice, system,
     * idle, iowait, irq, softirq), in kernel clock ticks; returns 0 on any failure.
     */
    public static long getTotalCpuTime() {

        BufferedReader br = null;
        try {
            long totalCpu = 0;
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/stat")), 1000);
            String load = br.readLine();
            if (!TextUtils.isEmpty(load)) {
                // Splitting on a single space turns the two spaces after cpu into an empty field,
                // so the counters start at index 2: cpu  10 20 30 splits into cpu, empty, 10, 20,
                // 30.
                String[] command = load.split(" ");
                if (null != command) {
                    totalCpu = Long.parseLong(command[2])
                            + Long.parseLong(command[3])
                            + Long.parseLong(command[4])
                            + Long.parseLong(command[6])
                            + Long.parseLong(command[5])
                            + Long.parseLong(command[7])
                            + Long.parseLong(command[8]);
                }
            }
            return totalCpu;
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Sums utime, stime, cutime and cstime (zero-based fields 13 to 16) from this process's
     * /proc/<pid>/stat, in clock ticks; returns 0 on any failure.
     */
    public static long getAppCpuTime() {
        BufferedReader br = null;
        try {
            int pid = android.os.Process.myPid();

            long appCpu = 0;
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + pid + "/stat")), 1000);
            String load = br.readLine();
            if (load != null) {
                // Splitting on single spaces keeps these indices right only while the process name
                // in parentheses contains no spaces; otherwise every later field shifts.
                String[] appStatus = load.split(" ");
                appCpu = Long.parseLong(appStatus[13])
                        + Long.parseLong(appStatus[14]) + Long.parseLong(appStatus[15])
                        + Long.parseLong(appStatus[16]);
            }
            return appCpu;
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }
    /**
     * There is no null check, so a null context throws before PowerManager is reached.
     */
    public static boolean isScreenOn(Context context){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Like getImei, but a null device id becomes an empty string, so the result is never null; a
     * null context throws here.
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        return deviceId == null ? "" : deviceId;
    }

    /**
     * Left-pads the IMEI from getIMEI with zeros to UUID_LENGTH characters, e.g. a 15-digit IMEI
     * gets 17 zeros and an empty one gives 32 zeros. Returns null only for a null context.
     */
    public static String getUUID(Context context) {
        String uuid = null;
        if (null != context) {
            String strImei = getIMEI(context);
            int nImeiLength = 0;
            if (null != strImei) {
                nImeiLength = strImei.length();
            }

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < (UUID_LENGTH - nImeiLength); i++) {
                builder.append('0');
            }

            if (null != strImei) {
                builder.append(strImei);
            }
            uuid = builder.toString();
        }
        return uuid;
    }

}
