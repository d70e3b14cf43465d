/*
 * Handles system broadcasts. After boot it calls HUCNCommon.startAlarm with 60 * 1000 and type 1;
 * after a change to a connected network it calls startAlarm with 50 * 1000 and type 2.
 * Package-added and other actions are only logged.
 */
package com.synevan.bug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HUCNReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            HUCNLog.i("HUCN", "开机监听=" + intent.getAction() + "/" + 60 + "秒");
            HUCNCommon.startAlarm(context, 1 * 60 * 1000L, 1);
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) { // 当监测到手机外接网络变化的时候
            String type = "None";
            boolean NetworkState = false;
            // When no network info extra is present, the state stays false and the type "None", so
            // no alarm is set.
            NetworkInfo info = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                NetworkState = (info.getState() == NetworkInfo.State.CONNECTED);
                type = info.getTypeName();
            }
            HUCNLog.i("HUCN", "网络监听" + type + "=" + NetworkState + "/" + 50 + "秒");
            // Losing a connection sets no alarm; only a change to a connected network does.
            if (NetworkState) {
                HUCNCommon.startAlarm(context, 50 * 1000L, 2);
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            HUCNLog.i("HUCN", "安装监听=" + intent.getDataString());
        } else {
            HUCNLog.i("HUCN", "其它监听s=" + intent.getAction());
        }
    }
}
