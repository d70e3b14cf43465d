/*
 * Reads the display size in pixels from resources and sorts screens into small or not.
 */
package com.synevan.bug;

import android.content.Context;

/**
 * 设备屏幕信息
 * */
public class ClientInfo {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** 小屏幕返回1，否则0 */
    public static int getPixelsType(Context context) {
        // Using the longer side makes the result independent of orientation. For example, 480x800
        // gives a maximum of 800, which is not below 800, so 0; 480x720 gives 1.
        return Math.max(getScreenWidth(context), getScreenHeight(context)) < 800 ? 1 : 0;
    }
}
