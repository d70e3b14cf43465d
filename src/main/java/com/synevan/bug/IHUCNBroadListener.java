/*
 * A one-method callback that takes an Intent. HUCNDownService uses it with HUCNBroadcastReceiver
 * to handle its "sdk_to_service" broadcasts.
 */
package com.synevan.bug;

import android.content.Intent;

public interface IHUCNBroadListener { /* 实现这个接口的BroadcastReceiver使用HUCNBroadcastReceiver */

    void onReceive(Intent intent); /* 接收处理 */
}
