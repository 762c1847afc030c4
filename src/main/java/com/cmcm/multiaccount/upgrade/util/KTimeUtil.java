package com.cmcm.multiaccount.upgrade.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KTimeUtil {

    /**
     * Local date and time of the given epoch milliseconds, e.g. "2017-01-01 08:30:00".
     */
    public static String milliseconds2FormatDate(long milliseconds) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(milliseconds));
    }
}
