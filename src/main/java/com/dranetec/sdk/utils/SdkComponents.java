/*
 * Builds one account's SDK object graph in a fixed dependency order, pulling shared process-wide
 * objects from ApplicationScope. The same state, config and network manager instances are passed
 * to every consumer. ApplicationScope.initialize must already have run, since the constructor
 * calls its getters, and the account must be valid. clear wipes persisted state and the database
 * but leaves this graph's objects in place.
 */
package com.dranetec.sdk.utils;

import android.content.Context;

import com.dranetec.sdk.LocationMonitor;
import com.dranetec.sdk.SdkController;
import com.dranetec.sdk.account.AccountRepository;
import com.dranetec.sdk.config.SdkConfig;
import com.dranetec.sdk.models.GeotagProcessor;
import com.dranetec.sdk.network.AuthorizedNetworkManager;
import com.dranetec.sdk.network.HttpClient;
import com.dranetec.sdk.service.EventsQueue;
import com.dranetec.sdk.service.ServiceFactory;
import com.dranetec.sdk.service.ServiceManager;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.service.sync.DeviceStateSyncFactory;
import com.dranetec.sdk.service.sync.SyncService;
import com.dranetec.sdk.service.sync.SyncTriggerHandler;

/**
 * Account-scoped graph of SDK components, wired together on construction.
 */
public final class SdkComponents {

    public SdkComponents(AccountRepository account, Context ctx) {
        // Rejecting an invalid account here means no component is built for it, and
        // getOrCreateComponents caches nothing because the exception propagates before assignment.
        if (!account.isAccountValid()) {
            throw new IllegalArgumentException("No valid account in repository");
        }
        ApplicationScope scope = ApplicationScope.INSTANCE;
        this.sdkState = new SdkServiceState(scope.getDataStore(), scope.getScheduler(),
                scope.getConfigRepository());
        // The config is chosen by the state's current config id, so the state must exist before
        // the config; a null id becomes an empty string before the lookup.
        String configId = this.sdkState.getCurrentConfigId();
        this.config = scope.getConfigRepository().getConfig(configId == null ? "" : configId);
        this.httpClient = new HttpClient(ctx);
        this.networkManager = new AuthorizedNetworkManager(this.config, account, this.httpClient);
        this.geotagProcessor = new GeotagProcessor(ctx, this.networkManager, this.config, account,
                scope.getGson(), scope.getDbHelper(), this.sdkState);
        this.locationMonitor = new LocationMonitor(ctx, this.sdkState, account);
        this.deviceStateSyncFactory = new DeviceStateSyncFactory(this.networkManager, this.config, this.sdkState,
                scope.getScheduler(), scope.getGson());
        // The sync service is built from the sync factory and passed to both the controller and
        // the service manager, which share it.
        this.syncService = new SyncService(ctx, scope.getScheduler(), this.deviceStateSyncFactory);
        this.sdkController = new SdkController(this.sdkState, ctx, this.networkManager, this.config,
                this.locationMonitor, this.geotagProcessor, account, this.syncService);
        this.eventsQueue = new EventsQueue(ctx, this.sdkState, this.config, this.networkManager,
                account, scope.getGson(), scope.getDbHelper());
        // Gets the single lazily created location source from ApplicationScope, so every graph
        // shares it.
        this.serviceFactory = new ServiceFactory(ctx, scope.getLocationSource());
        this.serviceManager = new ServiceManager(ctx, this.config, this.sdkState, this.eventsQueue,
                scope.getScheduler(), this.syncService, this.serviceFactory);
    }

    /**
     * Drops the service state, then clears the database of the helper that ApplicationScope
     * currently holds.
     */
    public final void clear() {
        this.sdkState.dropState();
        ApplicationScope.INSTANCE.getDbHelper().clearAll();
    }

    public final SdkConfig getConfig() {
        return this.config;
    }

    public final SdkController getSdkController() {
        return this.sdkController;
    }

    public final EventsQueue getEventsQueue() {
        return this.eventsQueue;
    }

    public final AuthorizedNetworkManager getNetworkManager() {
        return this.networkManager;
    }

    public final SdkServiceState getSdkState() {
        return this.sdkState;
    }

    public final ServiceManager getServiceManager() {
        return this.serviceManager;
    }

    private final SdkServiceState sdkState;
    private final SdkConfig config;
    private final HttpClient httpClient;
    private final AuthorizedNetworkManager networkManager;
    private final GeotagProcessor geotagProcessor;
    private final LocationMonitor locationMonitor;
    private final DeviceStateSyncFactory deviceStateSyncFactory;
    /**
     * Declared as SyncTriggerHandler although a SyncService is stored, so only
     * SyncTriggerHandler's members are reachable through this field.
     */
    private final SyncTriggerHandler syncService;
    private final SdkController sdkController;
    private final EventsQueue eventsQueue;
    private final ServiceFactory serviceFactory;
    private final ServiceManager serviceManager;
}
