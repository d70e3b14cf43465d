/*
 * Resolves a channel and saves one to external storage. getChannelInfo reads the app id and
 * version from the package manager on each call, then picks the channel in a fixed order: the
 * game's own name and number, else the name and number saved by writeChannel, else default with id
 * 0. writeChannel and readChannel share the hidden file, so a channel written at install time is
 * read back on later starts without arguments.
 */
package com.synevan.bug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 渠道信息的读取与保存
 * */
public class HUCNChannel {
    /**
     * The file sits at the root of external storage; the dot prefix hides it from normal listings.
     */
    private static final String CHANNEL_FILE = ".hucn_channel";     // 外部存储上保存渠道的文件
    private static final String DEFAULT_NAME = "default";            // 默认渠道
    private static final int DEFAULT_ID = 0;

    public static ChannelInfo getChannelInfo(Context context, String channelName, String channelId, String screenType) {
        String appId = null;
        int versionCode = 0;
        // These defaults stand if the package lookup fails: appId null, versionCode 0, versionName
        // "1.0".
        String versionName = "1.0";
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            // Metadata may be stored as a number or a string; String.valueOf turns an integer 1001
            // into "1001".
            if (meta != null && meta.get("appId") != null) appId = String.valueOf(meta.get("appId"));
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            HUCNLog.i("HUCN", "getChannelInfo=" + e.getMessage());
        }
        // screenType must be 1 to 8 digits, else 0. For example, "2" gives 2, while null, "-1" or
        // "abc" give 0.
        int screen = HUCNCommon.chkStr(screenType, "^\\d{1,8}$") ? Integer.parseInt(screenType) : 0;

        // A nonempty name and a 1 to 9 digit id are both needed. Nine digits stay below
        // Integer.MAX_VALUE, so parseInt cannot overflow. With a name but an id of "abc", the
        // saved file is tried next.
        if (channelName != null && !channelName.equals("") && HUCNCommon.chkStr(channelId, "^\\d{1,9}$")) {
            return new ChannelInfo(appId, channelName, Integer.parseInt(channelId), screen, versionCode, versionName, true);
        }
        String saved = readChannel();
        // The saved text must be a comma-free name, one comma, and 1 to 9 digits; for example,
        // "shop,123" becomes shop/123 with fixed false. A null read fails the check, so the
        // default is used.
        if (HUCNCommon.chkStr(saved, "^[^,]+,\\d{1,9}$")) {
            String[] s = saved.split(",");
            return new ChannelInfo(appId, s[0], Integer.parseInt(s[1]), screen, versionCode, versionName, false);
        }
        return new ChannelInfo(appId, DEFAULT_NAME, DEFAULT_ID, screen, versionCode, versionName, false);
    }

    /**
     * 把渠道("名称,编号")写入外部存储，升级安装通用包后仍保持渠道
     * @return 0为写入成功，1为没有外部存储，2为写入失败
     */
    public static byte writeChannel(String channel) {
        // Storage state is checked before any file access, so an unmounted card gives 1 without an
        // exception.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return 1;
        // Each write replaces the whole file.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), CHANNEL_FILE))) {
            out.write(channel.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            HUCNLog.i("HUCN", "writeChannel=" + e.getMessage());
            return 2;
        }
    }

    private static String readChannel() {
        File file = new File(Environment.getExternalStorageDirectory(), CHANNEL_FILE);
        // A missing file gives null, as does a read error.
        if (!file.isFile()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // trim drops a trailing newline, so a hand-edited file still matches the pattern.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
