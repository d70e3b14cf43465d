/*
 * Collects every installed package name once, in the constructor, into one comma-separated string.
 * The string is exposed either raw or as a fingerprint made of its MD5 and its length.
 */
package com.synevan.bug;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class InstallPackageInfo{
    /** installAppInfo保存各个应用名称信息 */
    private String installAppInfo = "";

    /**
     * 构造函数
     * @param context 调用所需的Context实例
     */
    public InstallPackageInfo(Context context){
        List<PackageInfo> packages =context.getPackageManager().getInstalledPackages(0);
        for(int i = 0; i < packages.size(); i++) {
            // The first name is stored without a leading comma, so packages a and b give "a,b"; an
            // empty package list leaves the string empty.
            if(i == 0)
                installAppInfo = packages.get(i).packageName;
            else{
                installAppInfo += "," + packages.get(i).packageName;
            }
        }
    }

    /**
     * 返回所有应用名称信息
     * @return 所有应用名称信息
     */
    public String getInstallInfo(){
        return installAppInfo;
    }

    /**
     * 返回应用名称信息的md5值及其长度
     * 格式为:"md5值.字符串原始长度"
     * @return md5值与原始长度组成的字符串
     */
    public String getInstallMd5(){
        // The length is taken from the joined string, so "a,b" gives its MD5 followed by ".3".
        return MessageDigestUtil.getMD5(installAppInfo)+"."+installAppInfo.length();
    }
}
