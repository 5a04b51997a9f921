/*
 * Runs a permission flow that starts in onCreate and ends in onRequestPermissionsResult, linked by
 * request codes 10 and 20. The first prompt asks for fine location, and from Android 10 also for
 * activity recognition. On Android 11 and later, if location was granted and the background flag
 * allows it, a toast explains the background option and a second prompt asks for background
 * location. Each completed path posts a PermissionRequestFinishedEvent to the default EventBus and
 * finishes the activity. The background flag comes from the launching intent and is held in a
 * Kotlin notNull delegate.
 */
package com.dranetec.sdk.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.dranetec.sdk.R;
import com.dranetec.sdk.events.PermissionRequestFinishedEvent;
import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.utils.ApplicationScope;
import com.dranetec.sdk.utils.OsApis;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class PermissionsRequestActivity extends Activity {
    /**
     * Reading this before it is set throws, because a notNull delegate has no default value;
     * onCreate sets it before requesting permissions.
     */
    private final ReadWriteProperty<Object, Boolean>
            backgroundLocationPreference = Delegates.INSTANCE.notNull();
    private OsApis osApis;

    private boolean hasBackgroundLocationPermission() {
        // Below Android 11 it reports true without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        int permission = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Holds the property reference that the delegate's getValue and setValue receive; index 0 is
     * the only entry.
     */
    static final /*package*/ KProperty<?>[] properties =
            new KProperty[1];

    static {
        MutablePropertyReference1Impl property = new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(PermissionsRequestActivity.class),
                "shouldRequestBackgroundLocationAccess", "getShouldRequestBackgroundLocationAccess()Z");
        Reflection.mutableProperty1(property);
        properties[0] = property;
    }

    private boolean getShouldRequestBackgroundLocationAccess() {
        return (Boolean) backgroundLocationPreference.getValue(this, properties[0]);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.v("PermissionsRequestActivity", "onCreate for instance " + this + " for intent " + getIntent());
        Bundle extras = getIntent().getExtras();
        // The absence of extras is treated as if the key is set to true
        boolean shouldRequestBackground = extras == null ||
                extras.getBoolean("com.dranetec.sdk.permissions.PermissionsRequestActivity.shouldRequestBackgroundLocationAccess");
        // If extras exist but lack the key, getBoolean returns false, so only a missing Bundle
        // defaults to true.
        setShouldRequestBackgroundLocationAccess(shouldRequestBackground);

        // Must be set here, because the code 10 branch calls
        // osApis.hasBackgroundLocationPermission.
        osApis = ApplicationScope.INSTANCE.getDeviceInfo();

        String[] permissions;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            DebugLog.d("PermissionsRequestActivity", "requesting Location data access permission");
            // Prior to Android 10, only the Location permission is requested
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            DebugLog.d("PermissionsRequestActivity", "requesting Location and Activity data access permission");
            // From Android 10 on, Location and ACTIVITY_RECOGNITION permissions are requested together
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION};
        }

        // Request code 10 routes the answer to the first case of onRequestPermissionsResult.
        requestPermissions(permissions, 10);
    }

    private void setShouldRequestBackgroundLocationAccess(boolean value) {
        backgroundLocationPreference.setValue(this, properties[0], value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int androidVersion = Build.VERSION.SDK_INT;
        // These checks throw if either array is null, before any event is built.
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");

        switch (requestCode) {
            case 10:
                PermissionRequestFinishedEvent permissionEvent = new PermissionRequestFinishedEvent(this);
                // Background access is asked for only when every condition holds. The osApis check
                // blocks only an explicit Boolean.FALSE, so a null or TRUE result lets the prompt
                // go ahead.
                if (
                        permissionEvent.getLocationPermissionGranted()
                                && getShouldRequestBackgroundLocationAccess()
                                && androidVersion >= Build.VERSION_CODES.R
                                && !Intrinsics.areEqual(osApis.hasBackgroundLocationPermission(), Boolean.FALSE)
                                && !hasBackgroundLocationPermission()
                ) {
                    // For Android 11+ the background location permission is requested in a separate prompt
                    // The format string is expected to hold one placeholder for the system's label
                    // of the background option.
                    String message = String.format(getText(R.string.dranetec_background_permission_message).toString(),
                            getPackageManager().getBackgroundPermissionOptionLabel());
                    PermissionsRequestActivity activity = this;
                    // The toast is posted through runOnUiThread before the second prompt is
                    // requested.
                    runOnUiThread(() -> showToast(activity, message));
                    requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 20);
                    // Returning here skips finish and the super call, so the activity stays alive
                    // for the code 20 answer.
                    return;

                } else {
                    // If any condition fails, the flow ends at once with the first prompt's
                    // outcome.
                    org.greenrobot.eventbus.EventBus.getDefault().post(permissionEvent);
                    finish();
                }
                break;
            case 20:
                DebugLog.d("PermissionsRequestActivity", "Got permission result for code " + requestCode);
                if (androidVersion < Build.VERSION_CODES.R) {
                    String errorMessage = "Got background permission result on platform earlier than Android 11";
                    DebugLog.w("PermissionsRequestActivity", errorMessage);
                    // On this path nothing is posted and the activity is not finished.
                    return;
                }
                // Built again so it reflects the state after the background prompt, not after the
                // first one.
                permissionEvent = new PermissionRequestFinishedEvent(this);
                org.greenrobot.eventbus.EventBus.getDefault().post(permissionEvent);
                finish();
                break;
        }
        // Reached after a completed code 10 or code 20 path, and for any other request code, which
        // is otherwise ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Static, with the activity passed in, so the lambda captures only the activity and the
     * message.
     */
    private static void showToast(PermissionsRequestActivity this$0, String message) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(message, "$message");
        // Shown with LENGTH_LONG in the activity's context.
        Toast.makeText(this$0, message, Toast.LENGTH_LONG).show();
    }

}
