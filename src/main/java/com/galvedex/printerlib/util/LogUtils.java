package com.galvedex.printerlib.util;

import android.util.Log;

import com.galvedex.printerlib.IminPrintUtils;

/**
 * android.util.Log, only while IminPrintUtils.setIsOpenLog(1) has switched logging on.
 */
public class LogUtils {
    /**
     * Longest piece of one showLogCompletion line.
     */
    public static final int LOG_PIECE = 3000;

    public static boolean isOn() {
        return IminPrintUtils.isOpenLog == 1;
    }

    public static void d(String tag, String msg) {
        if (isOn()) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isOn()) {
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isOn()) {
            Log.i(tag, msg);
        }
    }

    /**
     * Logs a long message in pieces, since one log line is cut at about 4000 characters.
     */
    public static void showLogCompletion(String tag, String msg) {
        if (!isOn() || msg == null) {
            return;
        }
        for (int start = 0; start < msg.length(); start += LOG_PIECE) {
            Log.d(tag, msg.substring(start, Math.min(msg.length(), start + LOG_PIECE)));
        }
    }
}
