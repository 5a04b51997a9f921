/*
 * Performs one device-settings sync for a given trigger as a suspend-style call. execute first
 * checks the sync config to see whether the trigger is ignored. If it is not, execute builds an
 * empty-body request and schedules it through the Scheduler under the SYNC task type, delayed by
 * the debounce window. The Volley response handlers resume the continuation with a SyncResult. A
 * successful response is parsed into a RemoteCommand and executed, and the last sync time is
 * recorded in the shared SdkServiceState, which sets the delay for later syncs.
 */
package com.dranetec.sdk.service.sync;

import com.dranetec.sdk.RemoteCommand;
import com.dranetec.sdk.config.SdkConfig;
import com.dranetec.sdk.config.SyncConfig;
import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.logging.LogChannel;
import com.dranetec.sdk.logging.LogTag;
import com.dranetec.sdk.logging.LogTagSet;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.network.AuthorizedNetworkManager;
import com.dranetec.sdk.network.RequestConfig;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.service.scheduler.Scheduler;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.ranges.RangesKt;

import java.util.concurrent.TimeUnit;

public final class DeviceStateSync {
    private final AuthorizedNetworkManager networkManager;
    private final SdkConfig config;
    private final SdkServiceState sdkServiceState;
    private final SyncTrigger trigger;
    private final Scheduler scheduler;
    private final Gson gson;
    private final String deviceSettingsUrl;

    public DeviceStateSync(AuthorizedNetworkManager networkManager, SdkConfig config, SdkServiceState sdkServiceState,
            SyncTrigger trigger, Scheduler scheduler, Gson gson) {
        this.networkManager = networkManager;
        this.config = config;
        this.sdkServiceState = sdkServiceState;
        this.trigger = trigger;
        this.scheduler = scheduler;
        this.gson = gson;
        this.deviceSettingsUrl = config.deviceSettingsUrl;
    }

    /**
     * Delay equals last sync time plus debounce minus now, floored at 0. With last sync 10000 ms,
     * debounce 30 s and now 25000 ms, the delay is 15000 ms; if now is 50000 ms, it is 0.
     */
    private long computeDelayMillis() {
        return RangesKt.coerceAtLeast(0L, sdkServiceState.getLastSyncTime()
                + TimeUnit.SECONDS.toMillis(config.getSyncConfig().syncDebounceInterval)
                - StaticUtilsAdapter.shared.currentTimeMillis());
    }

    public final Object execute(Continuation<? super SyncResult> completion) {
        final SafeContinuation<SyncResult> continuation = new SafeContinuation<>(IntrinsicsKt.intercepted(completion));
        DebugLog.d("DeviceStateSyncStep", "Executing sync");
        SyncConfig syncConfig = config.getSyncConfig();
        if (isIgnored(trigger, syncConfig)) {
            DebugLog.d("DeviceStateSyncStep", "Ignoring trigger " + trigger);
            // An ignored trigger resumes at once, so getOrThrow returns IGNORED without
            // suspending.
            continuation.resumeWith(SyncResult.IGNORED);
        } else {
            LogTagSet tags = new LogTagSet(DeviceStateSync.class);
            tags.addTag(LogTag.sync);
            Logger.INSTANCE.debug("sync device settings", tags);
            final RequestConfig syncRequest = RequestConfig.forEmptyBody("DeviceStateSyncStep",
                deviceSettingsUrl, new Response.Listener<JsonObject>() {
                    @Override
                    public final void onResponse(JsonObject response) {
                        Gson gson = DeviceStateSync.this.gson;
                        RemoteCommand command = null;
                        try {
                            // A malformed body is logged and treated like no command; the sync is
                            // still counted as successful.
                            command = gson.fromJson(response, RemoteCommand.class);
                        } catch (JsonSyntaxException e) {
                            DebugLog.w("DeviceStateSyncStep", "response: malformed json", e);
                        }
                        if (command != null) {
                            // The prefix is set before executeCommand so the command runs marked
                            // as sync-originated.
                            command.eventHintPrefix = RemoteCommand.SYNC;
                            command.executeCommand();
                        }
                        // Only success updates the last sync time, so after a failure the debounce
                        // is measured from the last successful sync.
                        sdkServiceState.setLastSyncTime(StaticUtilsAdapter.shared.currentTimeMillis());
                        LogTagSet syncedTags = new LogTagSet(DeviceStateSync.this.getClass());
                        syncedTags.addTag(LogTag.sync);
                        Logger.INSTANCE.log("device synced (trigger: " + trigger + ")", syncedTags, LogChannel.VERBOSE);
                        continuation.resumeWith(SyncResult.SUCCESS);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public final void onErrorResponse(VolleyError error) {
                        DebugLog.e("DeviceStateSyncStep", "device sync step failed  for trigger " + trigger);
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            DebugLog.d("DeviceStateSyncStep", "Got network response code for sync request " + networkResponse.statusCode);
                        }
                        // Only a NoConnectionError maps to NO_CONNECTION; any other error,
                        // including HTTP errors, gives FAILURE.
                        continuation.resumeWith(
                            error instanceof NoConnectionError ? SyncResult.NO_CONNECTION
                            : SyncResult.FAILURE
                        );
                    }
                });
            // Drops any SYNC task still waiting, so only the newest scheduled request is sent.
            scheduler.cancelAll(Scheduler.TaskType.SYNC);
            scheduler.schedule(
                new Runnable() {
                    @Override
                    public final void run() {
                        networkManager.execute(syncRequest);
                    }
                },
                computeDelayMillis(),
                Scheduler.TaskType.SYNC
            );
        }
        // Returns COROUTINE_SUSPENDED until a response handler resumes the continuation.
        Object result = continuation.getOrThrow();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(completion);
        }
        return result;
    }

    /**
     * APP_CALL is never ignored; the periodic triggers depend only on their own flag and ignore
     * autoSyncIsEnabled.
     */
    private static boolean isIgnored(SyncTrigger trigger, SyncConfig config) {
        switch (trigger) {
            case GET_INSTANCE:
                return !config.shouldSyncOnGetInstanceCall || !config.autoSyncIsEnabled;
            case APP_START:
            case APP_STOP:
                return !config.shouldSyncOnApplicationInit || !config.autoSyncIsEnabled;
            case APP_CALL:
                return false;
            case PERIODIC_WHILE_TRACKING:
                return !config.shouldSyncWhileTracking;
            case PERIODIC_WHILE_TRACKING_ON_LOW_BATTERY:
                return !config.shouldSyncWhileTrackingOnLowBattery;
            default:
                // Unreachable for the current SyncTrigger values, since every constant has a case.
                throw new NoWhenBranchMatchedException();
        }
    }

}
