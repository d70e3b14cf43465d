/*
 * Shows download progress as a single notification that is updated in place under a fixed id. Call
 * start first: it creates the channel on Android O and later, then posts 0%. notify replaces the
 * notification, and close removes it. Tapping the notification opens the given activity, or the
 * app's launcher activity, with extras that mark the open as coming from a download and carry the
 * URL.
 */
package com.synevan.bug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 下载进度通知，点击后回到游戏继续下载
 * */
public class DownNotification {
    /**
     * The same number serves as the notification id for notify and cancel and as the PendingIntent
     * request code.
     */
    static final int NOTIFY_ID = 1237;
    private static final String CHANNEL_ID = "hucn_down";

    private final Context context;
    private final String title;
    private final NotificationManager nm;
    private final PendingIntent contentIntent;

    public DownNotification(Context context, String title, String downUrl, Class<?> activity) {
        this.context = context;
        this.title = title;
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null activity falls back to the app's launcher activity, found through the package
        // manager.
        Intent intent = (activity != null ? new Intent(context, activity)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        intent.putExtra(HUCNStrings.CommonZD.EXTRA_FROM, HUCNStrings.CommonZD.FROM_DOWN);
        intent.putExtra(HUCNStrings.CommonZD.EXTRA_DOWN, downUrl);
        // NEW_TASK is needed because the intent is started from a notification, outside any
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the latest URL wins. FLAG_IMMUTABLE sets the mutability flag that newer
        // Android versions require.
        contentIntent = PendingIntent.getActivity(context, NOTIFY_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
        notify(0, title);
    }

    /** 更新进度，percent为负数表示失败 */
    @SuppressWarnings("deprecation")
    public void notify(int percent, String text) {
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context));
        builder.setContentTitle(title).setContentText(text).setContentIntent(contentIntent);
        // A negative percent shows the error icon, and 100 or more shows the done icon; both can
        // be swiped away. Anything else is ongoing with a bar; for example, 40 fills 40 of 100.
        if (percent < 0) {
            builder.setSmallIcon(android.R.drawable.stat_notify_error).setAutoCancel(true);
        } else if (percent >= 100) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true);
        } else {
            builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setProgress(100, percent, false);
        }
        // Reusing NOTIFY_ID replaces the earlier notification instead of stacking a new one.
        nm.notify(NOTIFY_ID, builder.build());
    }

    public void close() {
        nm.cancel(NOTIFY_ID);
    }
}
