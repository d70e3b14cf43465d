/*
 * Checks whether the secure-pay package is installed and, if it is not, asks the user to install
 * it. detectMobile_sp returns at once, and the dialog and install happen later on the user's tap.
 * On confirm, the plugin APK in assets is copied to the cache dir and opened with a VIEW intent,
 * which brings up the system package installer.
 */
package com.synevan.bug.Alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.synevan.bug.HUCNStrings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 检测支付宝安全支付服务是否安装，未安装时提示安装
 * */
public class MobileSecurePayHelper {
    /**
     * MobileSecurePayer also uses this package to target its bind intent.
     */
    static final String SECURE_PAY_PACKAGE = "com.alipay.android.app";

    private final Activity context;

    public MobileSecurePayHelper(Activity context) {
        this.context = context;
    }

    /**
     * A false result only means the prompt is showing. The caller is not told later whether the
     * user installed the plugin.
     */
    public boolean detectMobile_sp() {
        try {
            context.getPackageManager().getPackageInfo(SECURE_PAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            showInstallConfirmDialog();
            return false;
        }
    }

    private void showInstallConfirmDialog() {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(HUCNStrings.Recharge.$安装提示$)
                .setMessage(HUCNStrings.Recharge.$为保证您的交易安全需要您_C46$)
                .setPositiveButton(HUCNStrings.CommonStr.$确定$, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        installPlugin();
                    }
                })
                .setNegativeButton(HUCNStrings.CommonStr.$取消$, null)
                .show();
    }

    /** 把assets中的安全支付插件交给系统安装 */
    private void installPlugin() {
        // The copy keeps the asset's file name in the cache dir, and FileOutputStream truncates
        // any earlier copy.
        File apk = new File(context.getCacheDir(), PartnerConfig.ALIPAY_PLUGIN_NAME);
        try (InputStream in = context.getAssets().open(PartnerConfig.ALIPAY_PLUGIN_NAME);
             FileOutputStream out = new FileOutputStream(apk)) {
            in.transferTo(out);
        } catch (IOException e) {
            BaseHelper.log("MobileSecurePayHelper", "installPlugin=" + e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
