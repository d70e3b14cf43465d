/*
 * Read-only holder for one push message: id, title, text, link, count, clear mode, and next and
 * message times. Sound and icon are kept as resource names and resolved in the app's own package
 * to raw and drawable ids, with 0 when the name is null or empty.
 */
package com.synevan.bug;

import android.content.Context;

/*
 * 消息推送信息内容，解析后的对象类型（通用）
 */

public class HUCNPushInfo {

    /* 实体属性 */
    private int id = 0; /* 消息ID，防止与之前的消息重复 */
    private String sound = null; /* 铃声文件，在软件内置的 */
    private String icon = null; /* 通知图标,在软件内置的 */

    private String title = null;
    private String message = null;

    private String url = null;
    private int number = 0;
    private byte clear = 0;
    private long next = 0L;
    private long time = 0L;

    /* 取得消息ID，防止与之前的消息重复 */
    public int getId() {
        return id;
    }

    /* 铃声文件 */
    public int getSound(Context context) {
        int rID = 0;
        if (this.sound != null && !this.sound.equals("")) {
            // getIdentifier also returns 0 when no resource has that name, so callers see 0 both
            // for a missing name and for an unknown one.
            rID = context.getResources().getIdentifier(this.sound, "raw", context.getPackageName());
        }
        return rID;
    }

    /* 通知图标 */
    public int getIcon(Context context) {
        int rID = 0;
        if (this.icon != null && !this.icon.equals("")) {
            rID = context.getResources().getIdentifier(this.icon, "drawable", context.getPackageName());
        }
        return rID;
    }

    /* 标题 */
    public String getTitle() {
        return title;
    }

    /* 消息内容 */
    public String getMessage() {
        return message;
    }

    /* 消息产生的时间 */
    public long getTime() {
        return time;
    }

    /* 打开内容地址 */
    public String getUrl() {
        // An empty link is stored back as null, so callers only need a null check.
        if (this.url != null && this.url.equals("")) this.url = null;
        return url;
    }

    /* 数量标示 */
    public int getNumber() {
        return number;
    }

    /* 清除方式 */
    public byte clearMode() {
        // Returns the stored clear-mode byte; no values for it are defined here.
        return this.clear;
    }

    /* 下次接收时间 */
    public long getNext() {
        return next;
    }
}
