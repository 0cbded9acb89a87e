package com.privirex.bizcloud.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws onto a white canvas of the printer's dot width and turns what was drawn into an ESC/POS
 * raster image (GS v 0) for a thermal printer.
 */
public class BluetoothHelper {

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
    private int mWidth;
    /**
     * Lowest row drawn so far; printDraw sends only the rows down to it.
     */
    private int mLength;

    public void initCanvas(int width) {
        mWidth = width;
        mLength = 0;
        mBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.WHITE);
    }

    /**
     * Makes the canvas at least this tall, keeping what is drawn; a receipt can be any length.
     */
    private void ensureHeight(int height) {
        if (height <= mBitmap.getHeight()) {
            return;
        }
        Bitmap taller = Bitmap.createBitmap(mWidth, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(taller);
        mCanvas.drawColor(Color.WHITE);
        mCanvas.drawBitmap(mBitmap, 0, 0, null);
        mBitmap.recycle();
        mBitmap = taller;
    }

    public void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void drawImage(float x, float y, Bitmap bitmap) {
        int bottom = (int) Math.ceil(y + bitmap.getHeight());
        ensureHeight(bottom);
        mCanvas.drawBitmap(bitmap, x, y, mPaint);
        mLength = Math.max(mLength, bottom);
    }

    /**
     * The drawn area as GS v 0 raster bytes: one bit per dot, 1 = black (dark pixels).
     */
    public byte[] printDraw() {
        int widthBytes = (mWidth + 7) / 8;
        int height = mLength;
        byte[] data = new byte[8 + widthBytes * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (widthBytes % 256);
        data[5] = (byte) (widthBytes / 256);
        data[6] = (byte) (height % 256);
        data[7] = (byte) (height / 256);
        int[] row = new int[mWidth];
        for (int y = 0; y < height; y++) {
            mBitmap.getPixels(row, 0, mWidth, 0, y, mWidth, 1);
            for (int x = 0; x < mWidth; x++) {
                int p = row[x];
                // Transparent counts as paper (white).
                int luminance = Color.alpha(p) < 128 ? 255
                        : (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (luminance < 128) {
                    data[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
