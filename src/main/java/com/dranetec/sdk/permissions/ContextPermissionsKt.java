/*
 * Static permission checks against a Context: below API 23 every permission counts as granted,
 * because runtime grants start there; otherwise checkSelfPermission decides. Activity recognition
 * is routed through PermissionCheckKt and counts as granted below API 29.
 */
package com.dranetec.sdk.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class ContextPermissionsKt {
    public static final boolean isPermissionGranted(final Context context, final String permission) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static final boolean isActivityRecognitionGranted(final Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? true : PermissionCheckKt.isPermissionGranted(context, "android.permission.ACTIVITY_RECOGNITION");
    }

    public static final boolean isFineLocationGranted(final Context context) {
        return isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION");
    }
}
