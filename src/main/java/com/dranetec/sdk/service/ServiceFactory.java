/*
 * Builds the SDK's background services from one Android context and one location sensor, both held
 * for the factory's lifetime. Each create method checks that its arguments are non-null and
 * returns a new instance, so two calls give two independent services. The config, SdkServiceState
 * and EventsQueue a caller passes are shared by whichever services receive them. The activity and
 * location services are both returned as ActivityService, giving them the same start/stop
 * lifecycle. The health service also receives the scheduler and the sync handler.
 */
package com.dranetec.sdk.service;

import android.content.Context;
import android.location.Location;

import com.dranetec.sdk.config.SdkConfig;
import com.dranetec.sdk.service.activity.ActivityServiceImpl;
import com.dranetec.sdk.service.health.receivers.RegistrationManager;
import com.dranetec.sdk.service.healthservice.HealthService;
import com.dranetec.sdk.service.location.LocationServiceImpl;
import com.dranetec.sdk.service.scheduler.Scheduler;
import com.dranetec.sdk.service.sync.SyncTriggerHandler;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceFactory {
    private final Context context;
    private final LocationSensor<Location> locationSensor;

    public ServiceFactory(Context ctx, LocationSensor<Location> locationSensor) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(locationSensor, "locationSensor");
        this.context = ctx;
        this.locationSensor = locationSensor;
    }

    public final ActivityService createActivityService(SdkConfig config, SdkServiceState sdkServiceState, EventsQueue eventsQueue) {
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(sdkServiceState, "sdkServiceState");
        Intrinsics.checkNotNullParameter(eventsQueue, "eventsQueue");
        return new ActivityServiceImpl(this.context, eventsQueue, sdkServiceState, config);
    }

    public final HealthService createHealthService(SdkConfig config, SdkServiceState sdkServiceState, EventsQueue eventsQueue, Scheduler timedScheduler, SyncTriggerHandler syncService) {
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(sdkServiceState, "sdkServiceState");
        Intrinsics.checkNotNullParameter(eventsQueue, "eventsQueue");
        Intrinsics.checkNotNullParameter(timedScheduler, "timedScheduler");
        Intrinsics.checkNotNullParameter(syncService, "syncService");
        // A new RegistrationManager is built on the stored context for every health service
        // created.
        return new HealthService(this.context, config, eventsQueue, sdkServiceState, new RegistrationManager(this.context), timedScheduler, syncService);
    }

    public final ActivityService createLocationService(SdkConfig config, SdkServiceState sdkServiceState, EventsQueue eventsQueue) {
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(sdkServiceState, "sdkServiceState");
        Intrinsics.checkNotNullParameter(eventsQueue, "eventsQueue");
        // Every location service made by this factory shares the single sensor passed to the
        // constructor.
        return new LocationServiceImpl(config, eventsQueue, sdkServiceState, locationSensor);
    }

}
