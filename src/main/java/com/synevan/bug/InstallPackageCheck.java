/*
 * Looks up an installed app by package name once, in the constructor, and caches whether it is
 * installed, its version code and name, and its launch Intent. An app counts as installed only
 * when it has a launch intent and its package info can be read. Otherwise the defaults false, 0
 * and "0.0" remain. isStart compares the cached code against a minimum, and startApp launches the
 * app only when it is installed.
 */
package com.synevan.bug;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class InstallPackageCheck {
	private boolean install = false;        // 目前是否已经安装应用，默认为没有安装
	private Context context = null;
	private int appVersionCode = 0;         // 应用程序的版本号，默认新版号为0
	private String appVersionName = "0.0";  // 应用程序的版本名，默认新版号为0.0
	private Intent startIntent = null;      // 执行应用程序的Intent工具

	public InstallPackageCheck(Context inputContext, String  packageName){
		context = inputContext;
		// 尝试创建一个Intent工具
		startIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// 如果创建成功，则查看新版本信息
		if(startIntent != null) {
			try {
				PackageInfo packageInfo = inputContext.getPackageManager().getPackageInfo(packageName, 0);
				this.install = true;
				this.appVersionCode = packageInfo.versionCode;
				this.appVersionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	public boolean isInstall(){
		return this.install;
	}
	
	public int getVersionCode(){
		return this.appVersionCode;
	}
	
	public String getVersionName(){
		return this.appVersionName;
	}

	/**
	 * 返回应用程序是否应该启动
	 * @param versionCode 需要的最低版本号
	 * @return 已安装且版本号不低于versionCode时返回true
	 */
	public boolean isStart(int versionCode){
		// Example: with an installed version code of 5, isStart(5) returns true and isStart(6)
		// returns false.
		if(this.install && this.appVersionCode >= versionCode)
			return true;
		return false;
	}

	public void startApp(){
		if(this.install){
			context.startActivity(startIntent);
		}
	}
}
