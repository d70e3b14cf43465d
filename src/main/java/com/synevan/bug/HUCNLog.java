/*
 * Logs only while the static isOpenLog flag is set, which is off by default; i(msg) uses the tag
 * "HUCN" and i(tag, msg) uses the caller's tag.
 */
package com.synevan.bug;

import android.util.Log;

/**
 * Log日志输出
 * */
@SuppressWarnings({ "unused" })
public class HUCNLog {

    // 是否开启Log
    public static boolean isOpenLog = false;

    private static final String LOG_NAME = "HUCN"; // 默认LOG名称

    /**
     * 输出Log信息
     * */
    public static void i(String msg) {
        if (HUCNLog.isOpenLog) {
            Log.i(LOG_NAME, msg);
        }
    }

    public static void i(String logname, String msg) {
        if (HUCNLog.isOpenLog) {
            Log.i(logname, msg);
        }
    }
}
