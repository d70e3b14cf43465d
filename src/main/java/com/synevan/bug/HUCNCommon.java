/*
 * Static helpers shared by the SDK: wall-clock milliseconds, a whole-string regex test, readable
 * byte sizes, receiver registration, and a delayed broadcast alarm to HUCNReceiver.
 */
package com.synevan.bug;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Locale;

/**
 * 公用方法
 * */
public class HUCNCommon {

    /** 当前时间，毫秒 */
    public static long Now() {
        return System.currentTimeMillis();
    }

    /** 字符串是否完全匹配正则，null为false */
    public static boolean chkStr(String s, String regex) {
        // String.matches must match the whole string, and null gives false, so callers can skip a
        // separate null check.
        return s != null && s.matches(regex);
    }

    /** 可读的文件大小(B/K/M) */
    public static String viewSize(int bytes) {
        // For example, 1000 gives "1000B", 307200 gives "300.0K", and 1048576 gives "1.0M".
        // Locale.US keeps a dot as the decimal mark.
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1fK", bytes / 1024f);
        return String.format(Locale.US, "%.1fM", bytes / (1024f * 1024f));
    }

    /** 注册只接收本应用广播的接收者(API 33起) */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        // From API 33 on, the receiver is registered as not exported; older versions have no such
        // flag and use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, new IntentFilter(action));
    }

    /** 延时后向HUCNReceiver发送广播，动作名带上类型 */
    public static void startAlarm(Context context, long delayMillis, int type) {
        Intent intent = new Intent(context, HUCNReceiver.class);
        // Putting the type in both the action and the request code keeps alarms of different types
        // apart. A second alarm of the same type replaces the first, because AlarmManager.set
        // replaces an alarm with an equal PendingIntent.
        intent.setAction("com.synevan.bug.ALARM_" + type);
        PendingIntent pi = PendingIntent.getBroadcast(context, type, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts wall-clock time and wakes the device. On newer Android versions set is
        // inexact, so delivery may come later than asked.
        am.set(AlarmManager.RTC_WAKEUP, Now() + delayMillis, pi);
    }
}
