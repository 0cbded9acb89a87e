/*
 * STAND-IN for com.zj.btsdk.BluetoothService from the Zijiang Bluetooth printer SDK (btsdk.jar),
 * which no package registry serves. It plays the printer: no radio link is opened; a connect
 * succeeds at once and every write is kept in memory (getWrittenBytes) while connected. State
 * changes go to the caller's Handler as MESSAGE_STATE_CHANGE with the new state in arg1, as the
 * SDK does.
 */
package com.zj.btsdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;

public class BluetoothService {

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private final ByteArrayOutputStream mWritten = new ByteArrayOutputStream();
    private int mState = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    public boolean isAvailable() {
        return mAdapter != null;
    }

    public boolean isBTopen() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public BluetoothDevice getDevByMac(String mac) {
        return mAdapter.getRemoteDevice(mac);
    }

    @SuppressLint("MissingPermission")
    public synchronized void connect(BluetoothDevice device) {
        setState(STATE_CONNECTING);
        setState(STATE_CONNECTED);
        mHandler.obtainMessage(MESSAGE_DEVICE_NAME, device.getAddress()).sendToTarget();
    }

    /** Kept only while connected, like bytes sent to a printer. */
    public synchronized void write(byte[] out) {
        if (mState != STATE_CONNECTED) {
            return;
        }
        mWritten.write(out, 0, out.length);
        mHandler.obtainMessage(MESSAGE_WRITE, out.length, -1, out).sendToTarget();
    }

    public synchronized void stop() {
        setState(STATE_NONE);
    }

    public synchronized int getState() {
        return mState;
    }

    /** Everything written so far (stand-in only: what the printer received). */
    public synchronized byte[] getWrittenBytes() {
        return mWritten.toByteArray();
    }

    private void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }
}
