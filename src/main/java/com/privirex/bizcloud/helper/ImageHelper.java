package com.privirex.bizcloud.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera intents and image loading for attachments. Captured photos go to a file in the app's
 * pictures folder, shared through GenericFileProvider (res/xml/file_paths).
 */
public class ImageHelper {

    private static final String FILE_PROVIDER_AUTHORITY = ".com.privirex.bizcloud.helper.genericfileprovider";
    private static final int JPEG_QUALITY = 80;

    private ImageHelper() {
    }

    /**
     * Decodes the image at the uri as a mutable bitmap (callers draw on it); null when it cannot
     * be read.
     */
    public static Bitmap getBitmapFromUri(ContentResolver contentResolver, Uri uri) {
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException | SecurityException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static Pair<Intent, String> getCameraIntent(Context context) {
        return getCameraIntent(context, false);
    }

    /**
     * Builds an ACTION_IMAGE_CAPTURE intent that writes to a new file. Returns the intent and the
     * file's content uri as a string, or null when no camera app can take it or no file can be
     * made. The front camera is asked for with the extras camera apps read.
     */
    public static Pair<Intent, String> getCameraIntent(Context context, boolean frontCamera) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) {
            directory = context.getFilesDir();
        }
        File file;
        try {
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            file = File.createTempFile("JPEG_" + stamp + "_", ".jpg", directory);
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_AUTHORITY, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (frontCamera) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        }
        return new Pair<>(intent, uri.toString());
    }

    /**
     * Reads the image at the uri, scales it down to fit maxWidth x maxHeight (keeping its aspect
     * ratio; smaller images keep their size) and returns it as JPEG bytes.
     */
    public static byte[] getByteArrayFromUri(ContentResolver contentResolver, Uri uri, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(inputStream, null, options);
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + uri);
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
        return outputStream.toByteArray();
    }
}
