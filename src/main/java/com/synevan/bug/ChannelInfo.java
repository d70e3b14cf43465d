/*
 * Immutable holder for one resolved channel: the app id, the channel name and number, the screen
 * type, the APK version, and whether the game supplied the channel. HUCNChannel builds it.
 */
package com.synevan.bug;

/**
 * 渠道信息
 * */
public class ChannelInfo {
    /**
     * Null when the manifest has no appId metadata or the package lookup failed.
     */
    private final String appId;
    /**
     * Set to "default" with id 0 when neither the game nor the saved file supplies a channel.
     */
    private final String name;
    private final int id;
    private final int screenType;
    private final int apkVersionCode;
    private final String apkVersionName;
    /**
     * True only for a channel taken from the game's arguments; channels from the saved file and
     * the default are false.
     */
    private final boolean fixed; // 渠道由游戏传入

    public ChannelInfo(String appId, String name, int id, int screenType, int apkVersionCode, String apkVersionName, boolean fixed) {
        this.appId = appId;
        this.name = name;
        this.id = id;
        this.screenType = screenType;
        this.apkVersionCode = apkVersionCode;
        this.apkVersionName = apkVersionName;
        this.fixed = fixed;
    }

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getScreenType() {
        return screenType;
    }

    public int getApkVersionCode() {
        return apkVersionCode;
    }

    public String getApkVersionName() {
        return apkVersionName;
    }

    public boolean isFixed() {
        return fixed;
    }
}
