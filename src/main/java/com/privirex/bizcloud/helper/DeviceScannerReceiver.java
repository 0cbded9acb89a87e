/*
 * Broadcast receiver that hands each received Intent, unchanged, to the callback given at
 * construction.
 */
package com.privirex.bizcloud.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that forwards each received intent to a callback.
 */
public class DeviceScannerReceiver extends BroadcastReceiver {

    public interface DeviceScannerCallback {
        void scanComplete(Intent intent);
    }

    private final DeviceScannerCallback callback;

    public DeviceScannerReceiver(DeviceScannerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null callback passed to the constructor makes this throw NullPointerException on the
        // first broadcast.
        callback.scanComplete(intent);
    }

}
