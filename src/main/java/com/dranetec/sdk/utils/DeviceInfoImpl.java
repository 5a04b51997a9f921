/*
 * Answers manifest and device-identity questions for the SDK by querying the package manager and
 * secure settings through the stored context. Both manifest checks return null on Android versions
 * where the question does not apply. They rethrow a failed package lookup unchecked through
 * sneakyThrow.
 */
package com.dranetec.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.provider.Settings;

import com.dranetec.sdk.service.DraneTecSDKService;

import java.util.Arrays;

public final class DeviceInfoImpl implements OsApis {
    private final Context mContext;

    public DeviceInfoImpl(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public Boolean hasBackgroundLocationPermission() {
        // Checks only whether the manifest requests the background location permission, not
        // whether it has been granted; returns null below Android 11 (API 30).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        try {
            String[] requestedPermissions = this.mContext.getPackageManager()
                    .getPackageInfo(this.mContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return Arrays.asList(requestedPermissions).contains("android.permission.ACCESS_BACKGROUND_LOCATION");
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns true unless the SDK service is declared with the location foreground service type.
     */
    @Override
    public Boolean lacksLocationServiceType() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        try {
            ServiceInfo[] services = this.mContext.getPackageManager()
                    .getPackageInfo(this.mContext.getPackageName(), PackageManager.GET_SERVICES).services;
            ServiceInfo foreground = null;
            // Looks for the SDK service entry by fully qualified class name; if it is not
            // declared, foreground stays null and the method returns true.
            for (ServiceInfo info : services) {
                if (DraneTecSDKService.class.getName().equals(info.name)) {
                    foreground = info;
                    break;
                }
            }
            Integer serviceType = foreground != null ? Integer.valueOf(foreground.getForegroundServiceType()) : null;
            // A type mask of 9 gives 9 & 8 = 8, so the result is false; a mask of 1 gives 0, so
            // the result is true.
            return serviceType == null || (serviceType & 8) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    @SuppressLint({"HardwareIds"})
    public String getAndroidId() {
        return Settings.Secure.getString(this.mContext.getContentResolver(), "android_id");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
