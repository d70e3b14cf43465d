/*
 * UI and logging helpers for the Alipay flow: a progress dialog whose cancel is handled by
 * AliPayInterface.AlixOnCancelListener, an alert with a single confirm button, and a log that
 * forwards to HUCNLog.
 */
package com.synevan.bug.Alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.synevan.bug.HUCNLog;

@SuppressWarnings("deprecation")
public class BaseHelper {

    /** 显示进度框，取消时交给AlixOnCancelListener */
    public static ProgressDialog showProgress(Context context, String title, String message,
            boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        // The cast makes showProgress require an Activity; any other Context throws
        // ClassCastException here, before the dialog is shown.
        dialog.setOnCancelListener(new AliPayInterface.AlixOnCancelListener((Activity) context));
        dialog.show();
        return dialog;
    }

    public static void log(String tag, String text) {
        HUCNLog.i(tag, text);
    }

    public static void showDialog(Activity context, String title, String message, int iconId) {
        // A null listener on the positive button means tapping it only dismisses the dialog.
        new AlertDialog.Builder(context).setIcon(iconId).setTitle(title).setMessage(message)
                .setPositiveButton("确定", null).show();
    }
}
