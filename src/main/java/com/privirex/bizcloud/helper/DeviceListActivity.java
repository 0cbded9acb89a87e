/*
 * Lets the user pick a Bluetooth device. In onCreate it registers a receiver for found devices and
 * for the end of discovery, then lists the paired devices: at once before Android 12 (S), and from
 * then on only when BLUETOOTH_CONNECT is held. The scan button needs BLUETOOTH_SCAN on S and later
 * and fine location before, then starts discovery, and the receiver adds each found device. When a
 * permission is missing, the request code passed to PermissionHelper lets
 * onRequestPermissionsResult continue the waiting step. A pick stops this screen's scan and
 * returns the address. onDestroy stops the scan and unregisters the receiver.
 */
package com.privirex.bizcloud.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.privirex.bizcloud.R;

/**
 * Lists the paired Bluetooth devices, and those found by a scan, as "name\naddress". Picking one
 * finishes with RESULT_OK and its MAC address in the extra "device_address".
 */
@SuppressLint("MissingPermission")
public class DeviceListActivity extends AppCompatActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * These codes route a permission result to showPaired or scan.
     */
    private static final int REQUEST_CONNECT_PERMISSION = 2001;
    private static final int REQUEST_SCAN_PERMISSION = 2002;

    private BluetoothAdapter mAdapter;
    private ArrayAdapter<String> mDevices;
    private Button mScanButton;
    /**
     * True only while a discovery started by scan is running; the end-of-discovery broadcast and
     * stopScan clear it.
     */
    private boolean mScanning;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // A broadcast without a device is skipped.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    addDevice(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Discovery has ended, whoever started it, so the button is usable again.
                mScanButton.setEnabled(true);
                mScanning = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Leaving without a pick (back) counts as cancelled.
        setResult(RESULT_CANCELED);

        // Null on a device without Bluetooth; showPaired and scan then return early, and stopScan
        // reaches it only after a scan has started.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(mDevices);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            stopScan();
            String item = mDevices.getItem(position);
            Intent intent = new Intent();
            // Each label ends with the address after the last newline, so a device name that
            // itself holds a newline still gives the right address.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, item.substring(item.lastIndexOf('\n') + 1));
            setResult(RESULT_OK, intent);
            finish();
        });

        mScanButton = findViewById(R.id.device_list_scan);
        mScanButton.setOnClickListener(view -> {
            if (hasPermission(scanPermission(), REQUEST_SCAN_PERMISSION)) {
                scan();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // Before S there is no BLUETOOTH_CONNECT runtime permission, so the paired list is shown
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || hasPermission(Manifest.permission.BLUETOOTH_CONNECT, REQUEST_CONNECT_PERMISSION)) {
            showPaired();
        }
    }

    private String scanPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
    }

    private boolean hasPermission(String permission, int code) {
        return PermissionHelper.validatePermission(this, permission, "Bluetooth permission is needed to find the printer", code);
    }

    private void showPaired() {
        if (mAdapter == null) {
            return;
        }
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            addDevice(device);
        }
    }

    private void scan() {
        if (mAdapter == null) {
            return;
        }
        // The button stays disabled only if discovery started; when startDiscovery returns false,
        // the button is enabled again and mScanning stays false.
        mScanButton.setEnabled(false);
        mAdapter.cancelDiscovery();
        mScanning = mAdapter.startDiscovery();
        mScanButton.setEnabled(!mScanning);
    }

    private void stopScan() {
        // Only a scan this screen started is cancelled (cancelling needs the scan permission).
        if (mScanning) {
            mAdapter.cancelDiscovery();
            mScanning = false;
        }
    }

    private void addDevice(BluetoothDevice device) {
        // A device without a name shows as "null" here through string concatenation.
        String item = device.getName() + "\n" + device.getAddress();
        // getPosition compares by equals, so a device found again, or both paired and found, is
        // listed once.
        if (mDevices.getPosition(item) < 0) {
            mDevices.add(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is cancelled, or a denial leaves the screen as it
        // is.
        if (grantResults.length == 0 || grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == REQUEST_CONNECT_PERMISSION) {
            showPaired();
        } else if (requestCode == REQUEST_SCAN_PERMISSION) {
            scan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan is cancelled before the receiver is removed.
        stopScan();
        unregisterReceiver(mReceiver);
    }
}
