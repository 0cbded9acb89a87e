/*
 * Checks a runtime permission and asks for it when it is missing. When the platform says a
 * rationale is due, a dialog titled with the rationale text is shown first.
 */
package com.privirex.bizcloud.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    /**
     * Returns true only if the permission is already granted. Otherwise it returns false at once,
     * and the grant result arrives later through the activity's permission result callback with
     * the given code.
     */
    public static boolean validatePermission(final Activity activity, final String permission, String rationale, final int code) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // The request is sent only when the user taps the positive button; closing the
                // dialog any other way sends nothing.
                new AlertDialog.Builder(activity).setTitle(rationale)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> requestPermission(activity, permission, code)
                ).show();
            } else {
                requestPermission(activity, permission, code);
            }

            return false;
        }

        return true;
    }
    
    private static void requestPermission(final Activity activity, final String permission, final int code) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
    }
}
