package com.dranetec.sdk.service.sync;

import com.dranetec.sdk.RemoteCommand;
import com.dranetec.sdk.config.SdkConfig;
import com.dranetec.sdk.config.SyncConfig;
import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.logging.LogTag;
import com.dranetec.sdk.logging.LogTagSet;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.network.AuthorizedNetworkManager;
import com.dranetec.sdk.network.RequestConfig;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.service.scheduler.Scheduler;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import f.a.a.k_2;
import f.a.a.l_2;
import f.a.a.p;
import f.a.a.u;
import f.e.c.f_2;
import f.e.c.o;
import f.e.c.t;

import j.u.d_2;
import j.u.i_2;
import j.u.j.b;
import j.u.k.a.h_2;

import java.util.concurrent.TimeUnit;

/**
 * One instance per trigger. It sends a device-settings request, delayed so it falls outside the
 * debounce window measured from the last successful sync.
 */
public final class DeviceStateSync {
    private final AuthorizedNetworkManager networkManager;
    private final SdkConfig config;
    private final SdkServiceState sdkServiceState;
    private final SyncTrigger trigger;
    private final Scheduler scheduler;
    private final f_2 gson;
    private final String deviceSettingsUrl;

    public DeviceStateSync(AuthorizedNetworkManager networkManager, SdkConfig config, SdkServiceState sdkServiceState,
            SyncTrigger trigger, Scheduler scheduler, f_2 gson) {
        this.networkManager = networkManager;
        this.config = config;
        this.sdkServiceState = sdkServiceState;
        this.trigger = trigger;
        this.scheduler = scheduler;
        this.gson = gson;
        this.deviceSettingsUrl = config.deviceSettingsUrl;
    }

    private long computeDelayMillis() {
        // The expression is the time left in the debounce window. For example, last sync at 1000
        // ms, a 30 s debounce and now at 11000 ms give 20000 ms.
        return j.a0.d_2.b(0L, sdkServiceState.getLastSyncTime()
                + TimeUnit.SECONDS.toMillis(config.getSyncConfig().syncDebounceInterval)
                - StaticUtilsAdapter.sInstance.getSystemTimeMillis());
    }

    public final Object execute(d_2<? super SyncResult> completion) {
        final i_2 continuation = new i_2<>(b.b(completion));
        DebugLog.debug("DeviceStateSyncStep", "Executing sync");
        SyncConfig syncConfig = config.getSyncConfig();
        // Ignored triggers complete at once, and pending SYNC tasks are left untouched.
        if (isIgnored(trigger, syncConfig)) {
            DebugLog.debug("DeviceStateSyncStep", "Ignoring trigger " + trigger);
            continuation.resumeWith(SyncResult.IGNORED);
        } else {
            LogTagSet tags = new LogTagSet(DeviceStateSync.class);
            tags.add(LogTag.sync);
            Logger.INSTANCE.d("sync device settings", tags);
            final RequestConfig syncRequest = RequestConfig.forEmptyBody("DeviceStateSyncStep",
                deviceSettingsUrl, new p.b<o>() {
                    @Override
                    public final void onResponse(o response) {
                        f_2 gson = DeviceStateSync.this.gson;
                        RemoteCommand command = null;
                        try {
                            // A response that fails to parse is logged and still treated as a
                            // successful sync below.
                            command = gson.g(response, RemoteCommand.class);
                        } catch (t e) {
                            DebugLog.warnWithCause("DeviceStateSyncStep", "response: malformed json", e);
                        }
                        if (command != null) {
                            // Marks the command as coming from a sync before running it.
                            command.eventHintPrefix = RemoteCommand.SYNC;
                            command.executeCommand();
                        }
                        // The timestamp is updated only on a response. Failures leave the debounce
                        // window unchanged, so a retry is not delayed by them.
                        sdkServiceState.setLastSyncTime(StaticUtilsAdapter.sInstance.getSystemTimeMillis());
                        LogTagSet syncedTags = new LogTagSet(DeviceStateSync.this.getClass());
                        syncedTags.add(LogTag.sync);
                        Logger.v$default(Logger.INSTANCE, "device synced (trigger: " + trigger + ")", syncedTags, null, 4, null);
                        continuation.resumeWith(SyncResult.SUCCESS);
                    }
                }, new p.a() {
                    @Override
                    public final void onErrorResponse(u error) {
                        DebugLog.error("DeviceStateSyncStep", "device sync step failed  for trigger " + trigger);
                        k_2 networkResponse = error.m;
                        if (networkResponse != null) {
                            DebugLog.debug("DeviceStateSyncStep", "Got network response code for sync request " + networkResponse.a);
                        }
                        // One error type maps to NO_CONNECTION; every other error is reported as
                        // FAILURE.
                        continuation.resumeWith(
                            error instanceof l_2 ? SyncResult.NO_CONNECTION
                            : SyncResult.FAILURE
                        );
                    }
                });
            // Cancelling first leaves a single pending SYNC request, even when several triggers
            // arrive close together.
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
        // Either the result is already set, as with IGNORED, or execution waits until a listener
        // above resumes it.
        Object result = continuation.a();
        if (result == b.c()) {
            h_2.c(completion);
        }
        return result;
    }

    /**
     * APP_CALL is never ignored. Periodic triggers depend only on their own flag. GET_INSTANCE and
     * the app lifecycle triggers also need auto-sync enabled.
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
                // Reached only by a SyncTrigger constant that has no case above.
                throw new j.j_2();
        }
    }

}
