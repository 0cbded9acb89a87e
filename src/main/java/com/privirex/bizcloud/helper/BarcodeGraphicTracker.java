package com.privirex.bizcloud.helper;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.UiThread;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode seen by the detector and reports it once, when it first appears, to the
 * listener on the main thread.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    public interface BarcodeUpdateListener {
        @UiThread
        void onBarcodeDetected(Barcode barcode);
    }

    private final BarcodeUpdateListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BarcodeGraphicTracker(BarcodeUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        mHandler.post(() -> mListener.onBarcodeDetected(item));
    }
}
