/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: file names from the current time.
 */
package com.jieli.stream.dv.running2.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppUtils {
    /** The current time as yyyyMMddHHmmss, for a file name without its suffix. */
    public static String curTimeToFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
