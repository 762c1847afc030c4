package com.cmcm.support.util;

import android.webkit.URLUtil;

/**
 * URL helpers of the HTTP stack and the cloud pulls.
 */
public class HashUtils {

    /**
     * MD5 of the text, as 32 lower-case hex digits; a stable file name for a URL.
     */
    public static String hash(String text) {
        // Fully qualified because this class has the same simple name.
        return com.cmcm.multiaccount.utils.HashUtils.md5(text);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * True for an http or https URL.
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * The URL without surrounding blanks and with inner spaces escaped; null stays null.
     */
    public static String normalize(String url) {
        // Only spaces are escaped; " a b " becomes "a%20b".
        return url == null ? null : url.trim().replace(" ", "%20");
    }

    /**
     * A query parameter that differs on each call, so no cache answers the request.
     */
    public static String getRandomParam() {
        // Two calls within the same millisecond give the same value.
        return "r=" + System.currentTimeMillis();
    }
}
