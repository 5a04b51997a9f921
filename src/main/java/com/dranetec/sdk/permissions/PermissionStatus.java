/*
 * Takes a snapshot at construction of four things: the permissions the app holds, the flags stored
 * in SdkServiceState, the API level, and whether the process is at least STARTED. The key getters
 * turn the comparison between grants and stored flags into message keys.
 * isPermissionStateMismatched reports when the two sides disagree, and syncWithSdkState writes the
 * snapshot's grants back into the state. Every field is final, so a new instance is needed to see
 * later changes.
 */
package com.dranetec.sdk.permissions;

import android.content.Context;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dranetec.sdk.service.SdkServiceState;

public final class PermissionStatus {
    final private boolean wasTrackingEnabled;
    final private boolean wasActivityEnabled;
    final private boolean hasLocationPermission;
    final private boolean hasActivityPermission;
    final private boolean hasBackgroundLocationPermission;
    final private boolean wasServiceRunning;
    final private boolean wasSdkEnabled;
    final private boolean isBelowAndroid11;
    final private boolean lifecycleStarted;
    final private SdkServiceState sdkState;

    public PermissionStatus(SdkServiceState sdkState, Context context) {
        this.sdkState = sdkState;
        // Stored location flag, compared with the fresh location grant in the key getters and in
        // syncWithSdkState.
        wasTrackingEnabled = sdkState.hasLocationPermission();
        wasActivityEnabled = sdkState.isActivityEnabled();
        hasLocationPermission = PermissionCheckKt.isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION");
        hasActivityPermission = PermissionCheckKt.isPermissionGranted(context, "android.permission.ACTIVITY_RECOGNITION");
        hasBackgroundLocationPermission = PermissionCheckKt.isPermissionGranted(context, "android.permission.ACCESS_BACKGROUND_LOCATION");
        // The stored background-start and foreground flags are the state-side counterparts of the
        // background grant and lifecycleStarted, used only on API 30 and above.
        wasServiceRunning = sdkState.canStartFromBackground();
        wasSdkEnabled = sdkState.isInForeground();
        isBelowAndroid11 = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
        // True while some activity of the process is started; on API 30 and above this can stand
        // in for the background location grant.
        lifecycleStarted = ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * Fallback for getPermissionStatusKey. With all grants held, it names the first stored flag
     * still off, location before activity; without them, it names the first missing grant;
     * otherwise it returns an empty string. Example: all grants held and the stored location flag
     * off gives location.permission_granted.
     */
    private String buildStatusKey() {
        String status =
                hasRequiredPermissions() && !wasTrackingEnabled ? "location.permission_granted" :
                hasRequiredPermissions() && !wasActivityEnabled ? "activity.permission_granted" :
                        "";
        if (!hasRequiredPermissions()) {
            status = !hasLocationPermission ? "location.permission_denied" :
                    !hasActivityPermission ? "activity.permission_denied" : "";
        }
        return status;
    }

    /**
     * On API 30 and above, background location is needed too unless the process is started, so a
     * started app with only the when-in-use grant still qualifies.
     */
    private boolean hasRequiredPermissions() {
        return isBelowAndroid11 ?
                hasLocationPermission && hasActivityPermission :
                hasLocationPermission && hasActivityPermission && (hasBackgroundLocationPermission || lifecycleStarted);
    }

    /**
     * Same rule as hasRequiredPermissions, applied to the stored flags instead of the grants.
     */
    private boolean isSdkStateReady() {
        return isBelowAndroid11 ?
                wasTrackingEnabled && wasActivityEnabled :
                wasTrackingEnabled && wasActivityEnabled && (wasServiceRunning || wasSdkEnabled);
    }

    public final boolean isLocationPermissionGranted() {
        return hasLocationPermission;
    }

    public final String getResumptionStatusKey() {
        return hasRequiredPermissions() ? "resumption.granted" : "outage.denied";
    }

    /**
     * Precedence runs in three steps. First, a grant missing while its stored flag is on wins,
     * location before activity. Then, on API 30 and above, come the two when-in-use cases. Last
     * comes buildStatusKey. Example on API 30, in the background, with location and activity
     * granted but background not: location.permission_when_in_use_background. The same grants
     * while started give location.permission_granted_when_in_use.
     */
    public final String getPermissionStatusKey() {
        String status;
        if (!hasLocationPermission && wasTrackingEnabled) {
            status = "location.permission_denied";
        } else if (!hasActivityPermission && wasActivityEnabled) {
            status = "activity.permission_denied";
        } else {
            if (!isBelowAndroid11) {
                if (!hasBackgroundLocationPermission && !hasRequiredPermissions() && hasLocationPermission && hasActivityPermission) {
                    return "location.permission_when_in_use_background";
                }
                else if (!hasBackgroundLocationPermission && hasRequiredPermissions()) {
                    return "location.permission_granted_when_in_use";
                }
            }

            status = buildStatusKey();
        }
        return status;
    }

    public final boolean isLifecycleStarted() {
        return lifecycleStarted;
    }

    /**
     * True when exactly one side is complete, e.g. all permissions held but the stored activity
     * flag still off.
     */
    public final boolean isPermissionStateMismatched() {
        return (hasRequiredPermissions() && !isSdkStateReady()) || (!hasRequiredPermissions() && isSdkStateReady());
    }

    /**
     * Location and activity flags are written only when they differ from the snapshot. On API 30
     * and above, the foreground and background-start flags are always overwritten with the values
     * seen at construction.
     */
    public final void syncWithSdkState() {
        if (wasTrackingEnabled != hasLocationPermission) {
            sdkState.setLocationEnabled(hasLocationPermission);
        }
        if (wasActivityEnabled != hasActivityPermission) {
            sdkState.setActivityEnabled(hasActivityPermission);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sdkState.setInForeground(lifecycleStarted);
            sdkState.setCanStartFromBackground(hasBackgroundLocationPermission);
        }
    }
}
