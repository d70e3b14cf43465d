/*
 * Forwards every received intent to the listener given at construction, dropping the Context.
 */
package com.synevan.bug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 把收到的广播交给IHUCNBroadListener
 * */
public class HUCNBroadcastReceiver extends BroadcastReceiver {
    private final IHUCNBroadListener listener;

    public HUCNBroadcastReceiver(IHUCNBroadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener gets only the intent, and there is no null check, so it must not be null.
        listener.onReceive(intent);
    }
}
