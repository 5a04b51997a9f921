/*
 * Groups clock, UUID, device, battery, power, location, connectivity and HTTP-error queries as
 * instance methods. The methods keep no state of their own, and the Android queries ask the system
 * at call time. When the system service or battery intent they need is missing, they return a
 * fixed fallback (empty string, false, 0 or disconnected) instead of throwing. shared is a public
 * non-final field, and currentTimeMillis, nowIsoTime and randomUuid can be overridden. Assigning a
 * subclass to shared therefore changes the clock and ids seen by every caller that goes through
 * it.
 */
package com.dranetec.sdk.utils;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dranetec.sdk.logging.DebugLog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class StaticUtilsAdapter {

    /**
     * Public and non-final, so the instance that callers reach here can be replaced, for example
     * by a subclass.
     */
    public static StaticUtilsAdapter shared = new StaticUtilsAdapter();

    /** Whether the SDK state counts as ready when it is created. */
    public static boolean defaultReadyState() {
        // Constant true; no state is consulted.
        return true;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public String nowIsoTime() {
        // Goes through currentTimeMillis, so an override of that method also changes this string.
        return formatIsoTime(currentTimeMillis());
    }

    /**
     * Formats as UTC ISO-8601 with milliseconds via IsoTimestamp's shared formatter; for example,
     * 0 gives 1970-01-01T00:00:00.000Z.
     */
    public final String formatIsoTime(long timeSinceEpochMillis) {
        return new IsoTimestamp(timeSinceEpochMillis).toIsoString();
    }

    public final String getTimeZoneId() {
        // Reads the default zone on each call, so a later change to the default is seen. The
        // result is a zone ID such as Europe/Paris, not an offset.
        String id = TimeZone.getDefault().getID();
        return id;
    }

    public final long elapsedToEpochMillis(long elapsedNanos) {
        // The epoch value is the current wall time minus the stamp's age on the elapsed clock,
        // with readings from a new SystemTimeSource. Example: wall 1,000,000 ms, elapsed now
        // 5,000,000,000 ns and stamp 2,000,000,000 ns give 1,000,000 - 3,000 = 997,000 ms.
        IsoTimestamp timestamp = IsoTimestamp.Factory.fromOsTime(elapsedNanos, new SystemTimeSource());
        return timestamp.getTimeSinceEpochMillis();
    }

    public UUID randomUuid() {
        // A fresh random version 4 UUID on each call; it can be overridden like the clock.
        UUID uuid = UUID.randomUUID();
        return uuid;
    }

    public final IntentFilter createIntentFilter(String action) {
        return new IntentFilter(action);
    }

    public final String getCarrierName(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A missing telephony service or operator name leaves the empty string, which is then
        // returned.
        TelephonyManager systemService = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperatorName = "";
        if (systemService != null) {
            String operatorName = systemService.getNetworkOperatorName();
            if (operatorName != null) {
                networkOperatorName = operatorName;
            }
        }

        // The ROOT locale makes uppercasing independent of the device language; for example, "abc
        // mobile" becomes "ABC MOBILE" even under a Turkish locale.
        Locale locale = Locale.ROOT;
        Intrinsics.checkExpressionValueIsNotNull(locale, "ROOT");
        String carrierName = networkOperatorName.toUpperCase(locale);
        Intrinsics.checkExpressionValueIsNotNull(carrierName, "(this as java.lang.String).toUpperCase(locale)");
        return carrierName;
    }

    /**
     * PowerManager.isPowerSaveMode exists from API 21 and no runtime check is made here, so
     * callers must run at that level or above. A missing service gives false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final boolean isPowerSaveMode(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null ? powerManager.isPowerSaveMode() : false;
    }

    // 0 when no battery status is available, 1 when the battery is low, 2 otherwise
    public final int getBatteryStatus(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null receiver returns the current sticky battery intent without registering anything;
        // null means no status is known.
        Intent batteryStatus = context.registerReceiver((BroadcastReceiver)null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return 0;
        } else {
            boolean isLow;
            // API 28 and up use the system's own low-battery flag; older versions compute level
            // divided by scale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isLow = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
            } else {
                // Example: level 12 of scale 100 gives 0.12, which is low (result 1), and level 50
                // gives 0.5 (result 2). With both extras absent, the defaults give -1/-1 = 1.0,
                // which counts as not low.
                float ratio = (float)batteryStatus.getIntExtra((BatteryManager.EXTRA_LEVEL), (int)-1) / (float)batteryStatus.getIntExtra((BatteryManager.EXTRA_SCALE), (int)-1);
                isLow = ratio <= 0.15;
            }

            return !isLow ? 2 : 1;
        }
    }

    // 0 when unknown, 1 when charging or plugged in, 2 otherwise
    public final int getPluggedState(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int plugged = 0;
        // API 23 and up ask BatteryManager whether the device is charging; older versions read the
        // plug type from the sticky battery intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            BatteryManager batteryManager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager != null) {
                // A missing service leaves the initial 0.
                plugged = batteryManager.isCharging() ? 1 : 2;
            }
        } else {
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus == null) {
                plugged = 0;
            } else {
                // EXTRA_PLUGGED is 0 on battery and a nonzero plug type (AC, USB, wireless)
                // otherwise, so any nonzero value maps to 1.
                plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0 ? 2 : 1;
            }
        }
        return plugged;
    }

    /**
     * A case-sensitive heuristic over Build fields. It returns true when brand and device both
     * start with generic, or when any single fingerprint, hardware, model, manufacturer or product
     * check below matches; it returns false only when every check fails.
     */
    public final boolean isEmulator() {
        String BRAND = Build.BRAND;
        Intrinsics.checkExpressionValueIsNotNull(BRAND, "BRAND");
        boolean genericDevice;
        String DEVICE;
        // A generic brand alone is not enough; the device name must also start with generic.
        if (StringsKt.startsWith(BRAND, "generic", false)) {
            DEVICE = Build.DEVICE;
            Intrinsics.checkExpressionValueIsNotNull(DEVICE, "DEVICE");
            genericDevice = StringsKt.startsWith(DEVICE, "generic", false);
        } else {
            genericDevice = false;
        }

        String FINGERPRINT;
        if (genericDevice) {
            return true;
        } else {
            FINGERPRINT = Build.FINGERPRINT;
            Intrinsics.checkExpressionValueIsNotNull(FINGERPRINT, "FINGERPRINT");
            if (!StringsKt.startsWith(FINGERPRINT, "generic", false)) {
                Intrinsics.checkExpressionValueIsNotNull(FINGERPRINT, "FINGERPRINT");
                if (!StringsKt.startsWith(FINGERPRINT, "unknown", false)) {
                    String HARDWARE = Build.HARDWARE;
                    Intrinsics.checkExpressionValueIsNotNull(HARDWARE, "HARDWARE");
                    if (!StringsKt.contains(HARDWARE, "goldfish", false)) {
                        Intrinsics.checkExpressionValueIsNotNull(HARDWARE, "HARDWARE");
                        if (!StringsKt.contains(HARDWARE, "ranchu", false)) {
                            String MODEL = Build.MODEL;
                            Intrinsics.checkExpressionValueIsNotNull(MODEL, "MODEL");
                            if (!StringsKt.contains(MODEL, "google_sdk", false)) {
                                Intrinsics.checkExpressionValueIsNotNull(MODEL, "MODEL");
                                if (!StringsKt.contains(MODEL, "Emulator", false)) {
                                    Intrinsics.checkExpressionValueIsNotNull(MODEL, "MODEL");
                                    if (!StringsKt.contains(MODEL, "Android SDK built for x86", false)) {
                                        String MANUFACTURER = Build.MANUFACTURER;
                                        Intrinsics.checkExpressionValueIsNotNull(MANUFACTURER, "MANUFACTURER");
                                        if (!StringsKt.contains(MANUFACTURER, "Genymotion", false)) {
                                            String PRODUCT = Build.PRODUCT;
                                            Intrinsics.checkExpressionValueIsNotNull(PRODUCT, "PRODUCT");
                                            // These are substring checks, so a product such as
                                            // sdk_phone_x86 matches at the sdk test.
                                            if (!StringsKt.contains(PRODUCT, "sdk_google", false)) {
                                                Intrinsics.checkExpressionValueIsNotNull(PRODUCT, "PRODUCT");
                                                if (!StringsKt.contains(PRODUCT, "google_sdk", false)) {
                                                    Intrinsics.checkExpressionValueIsNotNull(PRODUCT, "PRODUCT");
                                                    if (!StringsKt.contains(PRODUCT, "sdk", false)) {
                                                        Intrinsics.checkExpressionValueIsNotNull(PRODUCT, "PRODUCT");
                                                        if (!StringsKt.contains(PRODUCT, "sdk_x86", false)) {
                                                            Intrinsics.checkExpressionValueIsNotNull(PRODUCT, "PRODUCT");
                                                            if (!StringsKt.contains(PRODUCT, "vbox86p", false)) {
                                                                Intrinsics.checkExpressionValueIsNotNull(PRODUCT, "PRODUCT");
                                                                if (!StringsKt.contains(PRODUCT, "emulator", false)) {
                                                                    Intrinsics.checkExpressionValueIsNotNull(PRODUCT, "PRODUCT");
                                                                    if (!StringsKt.contains(PRODUCT, "simulator", false)) {
                                                                        return false;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached when any of the nested checks matched, by falling out of the if chain.
            return true;
        }
    }

    public final boolean isLocationEnabled(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS and network providers are consulted; either one enabled gives true, and a
        // missing service gives false.
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public final boolean isRealDevice() {
        return !isEmulator();
    }

    /**
     * Decodes the error body with the charset named in the response headers. Returns an empty
     * string when there is no error, no response or no body, or the charset is unknown.
     */
    public final String getResponseText(VolleyError error) {
        if (error == null) {
            return "";
        }

        NetworkResponse response = error.networkResponse;
        // With no response the data is treated as absent, so response is non-null past this check.
        byte[] responseData = response == null ? null : response.data;

        if (responseData == null) {
            return "";
        }

        try {
            byte[] data = response.data;
            Intrinsics.checkExpressionValueIsNotNull(data, "response.data");
            // Volley's parser falls back to ISO-8859-1 when the headers name no charset. An
            // unknown or malformed name makes forName throw IllegalCharsetNameException or
            // UnsupportedCharsetException, both IllegalArgumentException subclasses caught below.
            String charsetName = HttpHeaderParser.parseCharset(response.headers);
            Charset charset = Charset.forName(charsetName);
            Intrinsics.checkExpressionValueIsNotNull(charset, "forName(HttpHeaderParser.parseCharset(response.headers))");
            return new String(data, charset);
        } catch(IllegalArgumentException e) {
            DebugLog.w("StaticUtilsAdapter","Can't parse response encoding " + e.getMessage());
            return "";
        }
    }

    public final boolean isInternetDisconnected(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // A missing connectivity service is reported as disconnected.
            return true;
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // No active network gives null, and areEqual(null, true) is false, so the device
            // counts as disconnected.
            Boolean connectedState = networkInfo != null ? networkInfo.isConnected() : null;
            boolean connected = Intrinsics.areEqual(connectedState, true);
            DebugLog.v("StaticUtilsAdapter","isInternetConnected: " + (connected ? "true" : "false")) ;
            return !connected;
        }
    }
}
