/*
 * Turns activity recognition and transition results into activity events, attaches step counts and
 * queues them. start registers with the default EventBus and starts the step tracker. Unless
 * recognition is disabled, it also asks the recognition client to broadcast updates to
 * ActivityRecognitionBroadcastReceiver through a lazily built PendingIntent. That receiver and
 * TransitionBroadcastReceiver post wrapped results back on the bus to the two subscriber methods.
 * Each handler builds an event, sends it only when the shared SdkServiceState accepts the
 * activity, and then commits the steps it used. stop undoes the bus registration, the update
 * request and the step tracking.
 */
package com.dranetec.sdk.service.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dranetec.sdk.config.SdkConfig;
import com.dranetec.sdk.logging.DebugLog;
import com.dranetec.sdk.logging.LogChannel;
import com.dranetec.sdk.logging.LogTagSet;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.ActivityData;
import com.dranetec.sdk.models.ActivityType;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.EventData;
import com.dranetec.sdk.models.EventFactory;
import com.dranetec.sdk.models.StepsData;
import com.dranetec.sdk.service.ActivityService;
import com.dranetec.sdk.service.EventsQueue;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.service.steps.StepsTracker;
import com.dranetec.sdk.utils.ApplicationScope;

import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class ActivityServiceImpl implements ActivityService {
    /**
     * Guards start so a second call neither registers with EventBus twice, which EventBus rejects,
     * nor repeats the update request; stop clears it.
     */
    private boolean started;
    private final Context context;
    private final EventFactory eventFactory;
    private final EventsQueue eventsQueue;
    /**
     * Built on first use; start and stop share this one instance, so the removal in stop targets
     * the same PendingIntent that start requested updates with.
     */
    private final Lazy<PendingIntent> pendingIntentLazy;
    /**
     * Fixed at construction from sdkState.isReady(). If the state was not ready then, start only
     * records an unknown activity and both handlers ignore every result, even if the state becomes
     * ready later.
     */
    private final boolean recognitionDisabled;
    private final SdkConfig config;
    private final StepsTracker stepsTracker;
    private final SdkServiceState sdkState;

    public ActivityServiceImpl(Context context, EventsQueue eventsQueue, SdkServiceState sdkState, SdkConfig config) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(eventsQueue, "eventsQueue");
        Intrinsics.checkNotNullParameter(sdkState, "sdkState");
        Intrinsics.checkNotNullParameter(config, "config");
        this.context = context;
        this.eventsQueue = eventsQueue;
        this.sdkState = sdkState;
        this.config = config;
        this.eventFactory = ApplicationScope.INSTANCE.getEventFactory();
        this.pendingIntentLazy = LazyKt.lazy(() -> lazyPendingIntent(this));
        this.stepsTracker = new StepsTracker(this.context);
        this.recognitionDisabled = !sdkState.isReady();
    }

    /**
     * Static bridge through which the lazy initializer builds the PendingIntent of the given
     * instance.
     */
    public static final PendingIntent lazyPendingIntent(ActivityServiceImpl this$0) {
        return this$0.createPendingIntent();
    }

    /**
     * Request code 0 and an explicit Intent to the receiver make every call resolve to the same
     * broadcast PendingIntent, whose extras the recognition client fills in when it delivers a
     * result.
     */
    private final PendingIntent createPendingIntent() {
        // FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE on API 31 and above
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(this.context, ActivityRecognitionBroadcastReceiver.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        Intrinsics.checkNotNullExpressionValue(pendingIntent, "getBroadcast(\n"
                + "            context,\n"
                + "            0,\n"
                + "            Intent(context, ActivityRecognitionBroadcastReceiver::class.java),\n"
                + "            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {\n"
                + "                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE\n"
                + "            } else {\n"
                + "                PendingIntent.FLAG_UPDATE_CURRENT\n"
                + "            }\n"
                + "        )");
        return pendingIntent;
    }

    /**
     * Falls back to unknown for any payload that is not ActivityData.
     */
    private final ActivityType activityTypeOf(EventData data) {
        return data instanceof ActivityData ? ((ActivityData) data).getActivityType() : ActivityType.unknown;
    }

    private final PendingIntent getPendingIntent() {
        return (PendingIntent) pendingIntentLazy.getValue();
    }

    private static void onRecognitionRequested(Void it) {
        DebugLog.v("ActivityServiceImpl", "Recognition broadcast request was sent successfully");
    }

    /**
     * A failed request is only logged; start still sets started, so a later start call does not
     * retry it.
     */
    private static void onRecognitionFailed(Exception e) {
        Intrinsics.checkNotNullParameter(e, "it");
        DebugLog.e("ActivityServiceImpl", "Failed to create recognition broadcast request " + e.getMessage());
    }

    @Override public void start() {
        DebugLog.d("ActivityServiceImpl", "startService");
        if (started) {
            return;
        }
        EventBus.getDefault().register(this);
        stepsTracker.start();
        // When recognition is disabled, the shared state is given unknown as the current activity
        // and no update request is made.
        if (recognitionDisabled) {
            sdkState.updateActivity(ActivityType.unknown);
        } else {
            DebugLog.v("ActivityServiceImpl", "Request to recognize ongoing activity");
            // The update interval is the configured timeout in milliseconds; results arrive
            // asynchronously through the PendingIntent broadcast.
            ActivityRecognition.getClient(context)
                    .requestActivityUpdates(config.timeoutConfig.getTimeoutMillis(), getPendingIntent())
                    .addOnSuccessListener((Void it) -> onRecognitionRequested(it))
                    .addOnFailureListener((Exception it) -> onRecognitionFailed(it));
        }
        started = true;
        DebugLog.v("ActivityServiceImpl", "started activity service");
    }

    /**
     * Reverses start; clearing started lets a later start register and request again.
     */
    @Override public void stop() {
        DebugLog.d("ActivityServiceImpl", "stopping activity service");
        started = false;
        ActivityRecognition.getClient(context).removeActivityUpdates(getPendingIntent());
        EventBus.getDefault().unregister(this);
        stepsTracker.stop();
    }

    @Subscribe
    public final void onActivityRecognitionResult(ActivityRecognitionEvent recognition) {
        StepsData data;
        Intrinsics.checkNotNullParameter(recognition, "recognition");
                Logger.INSTANCE.log(
                "onActivityRecognitionResult " + recognition.getResult().getProbableActivities(),
                new LogTagSet(ActivityServiceImpl.class), LogChannel.DEBUG);
        if (recognitionDisabled) return;
        DetectedActivity firstOrNull = null;
        ActivityType type;
        Event event;
        EventData eventData;
        ActivityRecognitionResult recognitionResult = recognition.getResult();
        // Elapsed realtime is converted from milliseconds to nanoseconds for the step tracker; for
        // example, 5000 ms becomes 5,000,000,000.
        data = stepsTracker.getSteps(recognitionResult.getElapsedRealtimeMillis() * 1000000);
        // Keeps the event time no earlier than sessionStart + 4. For example, a session start of
        // 1000 and a result time of 900 give 1004, while a result time of 2000 stays 2000.
        long timestampMax = Math.max(sdkState.getSessionStart() + 4, recognitionResult.getTime());
        // most confident of the activities that have a known mapping; the first one wins on a tie
        for (DetectedActivity activity : recognitionResult.getProbableActivities()) {
            if (EventFactory.ACTIVITY_MAPPING.keySet().contains(activity.getType())
                    && (firstOrNull == null || firstOrNull.getConfidence() < activity.getConfidence())) {
                firstOrNull = activity;
            }
        }
        // If no detected activity has a mapping, including when the list is empty, the result is
        // dropped.
        if (firstOrNull == null) {
            return;
        }
        // Only a confidence above 30 keeps the mapped type: 31 maps, while 30 or less is reported
        // as unknown.
        if (firstOrNull.getConfidence() > 30) {
            type = EventFactory.ACTIVITY_MAPPING.get(firstOrNull.getType());
            if (type == null) {
                return;
            }
        } else {
            type = ActivityType.unknown;
        }
        event = eventFactory.getActivityEvent(type, data, timestampMax);
        if (event == null) {
            return;
        }
        eventData = event.data;
        Intrinsics.checkNotNullExpressionValue(eventData, "event.data");
        activityTypeOf(eventData);
        // A false return from updateActivity, logged as the same activity, means nothing is queued
        // and the steps stay uncommitted.
        if (!sdkState.updateActivity(type)) {
            DebugLog.v("ActivityServiceImpl", "Ignoring event for same activity " + type);
        } else {
            // Steps are committed only after the event carrying them has been queued.
            eventsQueue.sendEvents(CollectionsKt.listOf(event));
            if (data != null) {
                stepsTracker.commitSteps(data);
            }
        }
    }

    @Subscribe
    public final void onActivityTransitionResult(ActivityTransitionEvent transition) {
        Intrinsics.checkNotNullParameter(transition, "transition");
        DebugLog.d("ActivityServiceImpl", "Processing activity transition " + transition);
        if (recognitionDisabled) {
            return;
        }
        StepsData data = stepsTracker.getSteps(transition.getResult().getElapsedRealTimeNanos());
        Event event = eventFactory.getActivityEvent(transition.getResult(), data);
        if (event == null) {
            return;
        }
        EventData eventData = event.data;
        Intrinsics.checkNotNullExpressionValue(eventData, "event.data");
        // The type is read back from the built event, so a payload that is not ActivityData counts
        // as unknown.
        ActivityType type = activityTypeOf(eventData);
        if (!sdkState.updateActivity(type)) {
            DebugLog.v("ActivityServiceImpl", "Ignoring event for same activity " + type);
        } else {
            eventsQueue.sendEvents(CollectionsKt.listOf(event));
            if (data != null) {
                stepsTracker.commitSteps(data);
            }
        }
    }
}
