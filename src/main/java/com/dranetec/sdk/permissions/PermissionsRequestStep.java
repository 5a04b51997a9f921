/*
 * Turns the permission request into a suspending call. requestPermissions resumes at once with
 * Success when hasAllPermissions holds. Otherwise it parks the continuation and either answers
 * itself from an event built from the Context, or registers on the default EventBus and starts
 * PermissionsRequestActivity. The resulting PermissionRequestFinishedEvent reaches
 * onRequestPermissionsResult. That method resumes with Success only when location and activity are
 * both granted; otherwise it resumes with Failure and also posts a TrackingErrorEvent.
 */
package com.dranetec.sdk.permissions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dranetec.sdk.TrackingError;
import com.dranetec.sdk.events.PermissionRequestFinishedEvent;
import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.logging.DebugLog;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class PermissionsRequestStep {
    private final boolean requestBackgroundAccess;
    /**
     * Derived from unregisterAfterResult, so a step that never unregisters also never registers:
     * it skips the activity and EventBus entirely.
     */
    private final boolean skipActivityLaunch;
    private final Context context;
    /**
     * Set on the request path before any result can arrive; onRequestPermissionsResult resumes it
     * when not null.
     */
    private Continuation<? super PermissionResult> continuation;
    private final boolean unregisterAfterResult;

    public PermissionsRequestStep(Context context, boolean unregisterAfterResult, boolean requestBackgroundAccess) {
        this.context = context;
        this.unregisterAfterResult = unregisterAfterResult;
        this.requestBackgroundAccess = requestBackgroundAccess;
        skipActivityLaunch = !unregisterAfterResult;
    }

    /**
     * True below API 23. On API 23 to 29 it is true only when activity recognition and fine
     * location are both granted. On API 30 and above it is always false, so the request path
     * always runs there.
     */
    private boolean hasAllPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        && ContextPermissionsKt.isActivityRecognitionGranted(context)
                        && ContextPermissionsKt.isFineLocationGranted(context));
    }

    public final Object requestPermissions(Continuation<? super PermissionResult> completion) {
        // SafeContinuation allows resumeWith to run before getOrThrow; an immediate resume makes
        // getOrThrow return the value instead of COROUTINE_SUSPENDED.
        SafeContinuation safeContinuation = new SafeContinuation(IntrinsicsKt.intercepted(completion));
        if (hasAllPermissions()) {
            PermissionResult permissionResult = Success.INSTANCE;
            safeContinuation.resumeWith(permissionResult);
        } else {
            final boolean skip = skipActivityLaunch;
            continuation = safeContinuation;
            if (skip) {
                // The outcome here depends only on what the event built from the Context reports
                // as granted.
                onRequestPermissionsResult(new PermissionRequestFinishedEvent(context));
            } else {
                DebugLog.d("PermissionsRequestStep", "Show permission request");
                // Registered before startActivity so the finished event cannot be posted before
                // this subscriber exists.
                EventBus.getDefault().register(this);
                Intent intent = new Intent(context, PermissionsRequestActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Tells the activity whether to also ask for background location access.
                intent.putExtra("com.dranetec.sdk.permissions.PermissionsRequestActivity.shouldRequestBackgroundLocationAccess",
                        requestBackgroundAccess);
                context.startActivity(intent);
            }
        }
        // Either the value resumed above or COROUTINE_SUSPENDED, which makes the caller wait for
        // the event.
        Object result = safeContinuation.getOrThrow();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(completion);
        }
        return result;
    }

    @Subscribe
    public final void onRequestPermissionsResult(PermissionRequestFinishedEvent event) {
        DebugLog.i("PermissionsRequestStep", "executed permission request step : Location permission " +
                (event.getLocationPermissionGranted() ? "granted" : "denied") + ", Activity permission " +
                (event.getActivityPermissionGranted() ? "granted." : "denied."));
        // Mirrors registration: only the activity path registered, and that path is taken exactly
        // when this flag is true.
        if (unregisterAfterResult) {
            EventBus.getDefault().unregister(this);
        }
        if (event.getLocationPermissionGranted() && event.getActivityPermissionGranted()) {
            Continuation<? super PermissionResult> pending = continuation;
            if (pending != null) {
                PermissionResult permissionResult = Success.INSTANCE;
                pending.resumeWith(permissionResult);
            }
        } else {
            Continuation<? super PermissionResult> pending = continuation;
            if (pending != null) {
                PermissionResult permissionResult = new Failure(new PermissionDeniedException());
                pending.resumeWith(permissionResult);
            }
            // Posted on every denial, whether or not a continuation was waiting.
            EventBus.getDefault().post(new TrackingErrorEvent(new TrackingError(3)));
        }
    }
}
