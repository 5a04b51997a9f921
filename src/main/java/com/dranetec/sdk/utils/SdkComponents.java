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

    /**
     * Builds the whole graph eagerly and throws IllegalArgumentException without a valid account.
     * ApplicationScope.initialize must already have run, because every shared dependency is read
     * from it.
     */
    public SdkComponents(AccountRepository account, Context ctx) {
        if (!account.isAccountValid()) {
            throw new IllegalArgumentException("No valid account in repository");
        }
        ApplicationScope scope = ApplicationScope.INSTANCE;
        this.trackingService = new SdkServiceState(scope.getDatabase(), scope.getSyncQueue(),
                scope.getConfigRepository());
        String configId = this.trackingService.getCurrentConfigId();
        // A missing config id is passed on as an empty string, not null.
        this.config = scope.getConfigRepository().getConfig(configId == null ? "" : configId);
        this.locationSource = new HttpClient(ctx);
        // Construction order matters. Each component receives ones created above it, so moving a
        // line can pass a still-null field.
        this.stateManager = new AuthorizedNetworkManager(this.config, account, this.locationSource);
        this.geotagProcessor = new GeotagProcessor(ctx, this.stateManager, this.config, account,
                scope.getNetworkClient(), scope.getEventQueue(), this.trackingService);
        this.locationMonitor = new LocationMonitor(ctx, this.trackingService, account);
        this.syncManager = new DeviceStateSyncFactory(this.stateManager, this.config, this.trackingService,
                scope.getSyncQueue(), scope.getNetworkClient());
        // This one sync service is handed to both the controller and the service manager below.
        this.syncScheduler = new SyncService(ctx, scope.getSyncQueue(), this.syncManager);
        this.sdkController = new SdkController(this.trackingService, ctx, this.stateManager, this.config,
                this.locationMonitor, this.geotagProcessor, account, this.syncScheduler);
        this.activityManager = new EventsQueue(ctx, this.trackingService, this.config, this.stateManager,
                account, scope.getNetworkClient(), scope.getEventQueue());
        this.networkMonitor = new ServiceFactory(ctx, scope.getServiceInstance());
        this.geofenceService = new ServiceManager(ctx, this.config, this.trackingService, this.activityManager,
                scope.getSyncQueue(), this.syncScheduler, this.networkMonitor);
    }

    /**
     * Drops the tracking state and clears the process-wide event queue, which comes from
     * ApplicationScope rather than from this graph.
     */
    public final void clear() {
        this.trackingService.dropState();
        ApplicationScope.INSTANCE.getEventQueue().clearAll();
    }

    public final SdkConfig getConfig() {
        return this.config;
    }

    public final SdkController getSdkController() {
        return this.sdkController;
    }

    public final EventsQueue getActivityManager() {
        return this.activityManager;
    }

    public final AuthorizedNetworkManager getStateManager() {
        return this.stateManager;
    }

    public final SdkServiceState getTrackingService() {
        return this.trackingService;
    }

    public final ServiceManager getGeofenceService() {
        return this.geofenceService;
    }

    private final SdkServiceState trackingService;
    private final SdkConfig config;
    private final HttpClient locationSource;
    private final AuthorizedNetworkManager stateManager;
    private final GeotagProcessor geotagProcessor;
    private final LocationMonitor locationMonitor;
    private final DeviceStateSyncFactory syncManager;
    private final SyncTriggerHandler syncScheduler;
    private final SdkController sdkController;
    private final EventsQueue activityManager;
    private final ServiceFactory networkMonitor;
    private final ServiceManager geofenceService;
}
