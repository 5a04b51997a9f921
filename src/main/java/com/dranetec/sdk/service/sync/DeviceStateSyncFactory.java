/*
 * Builds a DeviceStateSync for each trigger from a fixed set of dependencies held here.
 */
package com.dranetec.sdk.service.sync;

import com.dranetec.sdk.config.SdkConfig;
import com.dranetec.sdk.network.AuthorizedNetworkManager;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.service.scheduler.Scheduler;

import com.google.gson.Gson;

public final class DeviceStateSyncFactory {
    private final AuthorizedNetworkManager networkManager;
    private final SdkConfig config;
    private final SdkServiceState sdkServiceState;
    private final Scheduler scheduler;
    private final Gson gson;

    public DeviceStateSyncFactory(AuthorizedNetworkManager networkManager, SdkConfig config,
            SdkServiceState sdkServiceState, Scheduler scheduler, Gson gson) {
        this.networkManager = networkManager;
        this.config = config;
        this.sdkServiceState = sdkServiceState;
        this.scheduler = scheduler;
        this.gson = gson;
    }

    /**
     * Each call returns a new instance, but all instances share the same network manager, config,
     * service state, scheduler and Gson; only the trigger differs. Because they share one
     * scheduler, a newer sync cancels an older one's pending request.
     */
    public final DeviceStateSync create(SyncTrigger trigger) {
        return new DeviceStateSync(
            networkManager, config, sdkServiceState, trigger, scheduler, gson
        );
    }

}
