/*
 * Keeps one Toast for the whole process and reuses it for every message. setInstance must be
 * called with a Context before getInstance returns non-null, and each show replaces the text of
 * that same Toast.
 */
package com.synevan.bug;

import android.content.Context;
import android.widget.Toast;

public class HUCNToast {

    private static HUCNToast hucnToast = null;
    private Toast toast = null;

    /** Construction */
    private HUCNToast(Context context) {
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    /** 初使化一个Toast的实例 */
    public static void setInstance(Context context) {
        // Each call replaces the previous instance and its Toast.
        hucnToast = new HUCNToast(context);
    }

    /** 取得Toast的实例 */
    public static HUCNToast getInstance() {
        return hucnToast;
    }

    /**
     * 显示提示信息
     * 
     * @param text : 提示内容
     */
    public void show(String text) {
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }
}
