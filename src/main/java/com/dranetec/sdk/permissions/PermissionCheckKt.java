/*
 * Decides whether one permission is held. It counts the permission as granted without asking the
 * system below API 23, for activity recognition below API 29, and for background location below
 * API 30; only past those checks does checkSelfPermission answer.
 */
package com.dranetec.sdk.permissions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionCheckKt {
    @SuppressLint("NewApi")
    public static final boolean isPermissionGranted(final Context context, final String permission) {
        // Short-circuiting keeps the API 23 checkSelfPermission call from running on older levels,
        // which is what the NewApi suppression relies on.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && "android.permission.ACTIVITY_RECOGNITION".equals(permission))
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && "android.permission.ACCESS_BACKGROUND_LOCATION".equals(permission))
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
