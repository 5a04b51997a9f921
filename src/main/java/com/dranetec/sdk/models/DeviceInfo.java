/*
 * Snapshot of app, device, OS, permission and account facts, serialized by Gson under the keys in
 * its annotations. getDeviceData fills one instance from the Context, Build constants, the account
 * repository, the OS API wrapper, the service state and StaticUtilsAdapter, stamping the current
 * time. equals and hashCode cover the device facts but not the recording time, so two snapshots
 * taken at different moments of an unchanged device compare equal. toString renders the object as
 * pretty-printed JSON.
 */
package com.dranetec.sdk.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dranetec.sdk.account.AccountRepository;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.utils.OsApis;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DeviceInfo {
    @SerializedName("app-name")
    private String appPackageName;
    @SerializedName("app-version-number")
    private int appVersionNumber;
    @SerializedName("app-version-string")
    private String appVersion;
    @SerializedName("device-brand")
    private String deviceManufacturer;
    @SerializedName("device-hardware")
    private String deviceHardware;
    @SerializedName("device-meta")
    private String metaData;
    @SerializedName("device-model")
    private String model;
    @SerializedName("name")
    private String name;
    @SerializedName("network-operator")
    private String networkOperator;
    @SerializedName("config")
    private String config;
    @SerializedName("os-hardware-identifier")
    private String osDeviceIdentifier;
    // Never assigned by getDeviceData, so a built instance always reports "Android".
    @SerializedName("os-name")
    private String mOsName = "Android";
    @SerializedName("os-version")
    private String osVersion;
    @SerializedName("play-services-version")
    private String playServicesVersion;
    @SerializedName("push_token")
    private String pushToken;
    @SerializedName("recorded-at")
    private String recordedAt;
    @SerializedName("sdk-version")
    private String sdkVersion;
    // Boxed Booleans can be null, and Gson by default leaves null fields out of its output, so
    // these keys appear only when a value was set.
    @SerializedName("background_permission_declared")
    Boolean backgroundPermissionRequested;
    @SerializedName("whitelisting_prompt_shown")
    Boolean whitelistingPromptShown;
    @SerializedName("foreground_service_type_removed")
    Boolean foregroundServiceTypeRemoved;
    @SerializedName("timezone")
    private String timeZone;

    public static DeviceInfo getDeviceData(final Context context,
                                           SdkServiceState serviceState,
                                           OsApis osApis,
                                           AccountRepository repository) {
        final DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.appPackageName = context.getPackageName();
        // Both the version number here and the SDK version string below are fixed literals; only
        // the version name is read from the installed package.
        deviceInfo.appVersionNumber = 5004005;
        deviceInfo.appVersion = getAppVersion(context);
        deviceInfo.deviceManufacturer = Build.MANUFACTURER;
        // Build.HARDWARE is followed by " (Emulator)" when the utilities detect an emulator, so
        // the value can differ from the raw build constant.
        deviceInfo.deviceHardware = Build.HARDWARE + (StaticUtilsAdapter.shared.isEmulator() ? " (Emulator)" : "");
        deviceInfo.metaData = repository.getDeviceMetaData();
        deviceInfo.model = Build.MODEL;
        deviceInfo.name = repository.getDeviceName();
        deviceInfo.networkOperator = StaticUtilsAdapter.shared.getCarrierName(context);
        deviceInfo.osDeviceIdentifier = osApis.getAndroidId();
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.playServicesVersion = getPlayServicesVersion(context);
        deviceInfo.pushToken = repository.getPushToken();
        deviceInfo.recordedAt = StaticUtilsAdapter.shared.nowIsoTime();
        deviceInfo.sdkVersion = "5.4.5";
        deviceInfo.timeZone = StaticUtilsAdapter.shared.getTimeZoneId();
        deviceInfo.config = serviceState.getCurrentConfigId();
        deviceInfo.backgroundPermissionRequested = osApis.hasBackgroundLocationPermission();
        deviceInfo.foregroundServiceTypeRemoved = osApis.lacksLocationServiceType();
        // This is either true or null, never false, so when the service is not whitelisted the key
        // is dropped from Gson output rather than sent as false.
        deviceInfo.whitelistingPromptShown = serviceState.isWhitelisted() ? true : null;

        return deviceInfo;
    }

    // Looks up the Google Play services package, whose name is split across two literals, and
    // returns its versionCode as a decimal string. If the package is not installed, it prints the
    // stack trace and returns null, and Gson then omits the key.
    private static String getPlayServicesVersion(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com" +
                                                                                               ".google.android.gms", 0);
            return Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Returns the versionName of the host app's own package. If the package lookup fails, it
    // returns an empty string instead of null.
    private static String getAppVersion(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DeviceInfo that = (DeviceInfo) o;
        // Leaves out recordedAt, config, whitelistingPromptShown and mOsName. A fresh snapshot
        // therefore equals the previous one whenever the device facts are unchanged, whatever the
        // time it was taken.
        return appVersionNumber == that.appVersionNumber && (Objects.equals(appPackageName, that.appPackageName) &&
                                                                    Objects.equals(appVersion, that.appVersion) &&
                                                                    Objects.equals(deviceManufacturer,
                                                                            that.deviceManufacturer) &&
                                                                    Objects.equals(deviceHardware,
                                                                            that.deviceHardware) &&
                                                                    Objects.equals(metaData, that.metaData) &&
                                                                    Objects.equals(model, that.model) &&
                                                                    Objects.equals(name, that.name) &&
                                                                    Objects.equals(networkOperator,
                                                                            that.networkOperator) &&
                                                                    Objects.equals(osDeviceIdentifier,
                                                                            that.osDeviceIdentifier) &&
                                                                    Objects.equals(osVersion, that.osVersion) &&
                                                                    Objects.equals(playServicesVersion,
                                                                            that.playServicesVersion) &&
                                                                    Objects.equals(pushToken, that.pushToken) &&
                                                                    Objects.equals(sdkVersion, that.sdkVersion) &&
                                                                    Objects.equals(backgroundPermissionRequested,
                                                                            that.backgroundPermissionRequested) &&
                                                                    Objects.equals(foregroundServiceTypeRemoved,
                                                                            that.foregroundServiceTypeRemoved) &&
                                                                    Objects.equals(timeZone, that.timeZone));
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares, plus mOsName, which getDeviceData never
        // changes from its initial value.
        return Objects.hash(appPackageName, appVersionNumber, appVersion, deviceManufacturer, deviceHardware,
                metaData, model, name, networkOperator, osDeviceIdentifier, mOsName, osVersion, playServicesVersion,
                pushToken, sdkVersion, backgroundPermissionRequested, foregroundServiceTypeRemoved, timeZone);
    }

    @Override
    public String toString() {
        // A new Gson is built on each call, and pretty printing spreads the output over several
        // lines.
        final com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        return gsonBuilder.create().toJson(this);
    }
}
