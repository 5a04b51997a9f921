/*
 * Runs the SDK as an Android foreground service that brings tracking up and down on request.
 * onCreate goes foreground at once, then either stops for an invalid account or takes the shared
 * state, config, network manager, events queue and service manager from ApplicationScope.
 * onStartCommand branches on the intent action: start, restart and boot run an
 * InitializationPipeline in the background and act on its result; stop pauses tracking and ends
 * the service; update only refreshes the notification. Each branch, including the early exit for
 * an uninitialised service, reports back through the companion's ServiceLauncher via
 * onTaskFinished.
 */
package com.dranetec.sdk.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.dranetec.sdk.TrackingError
import com.dranetec.sdk.account.AccountRepository
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.events.TrackingErrorEvent
import com.dranetec.sdk.events.TrackingStartEvent
import com.dranetec.sdk.events.TrackingStopEvent
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.network.AuthorizedNetworkManager
import com.dranetec.sdk.permissions.PermissionStatus
import com.dranetec.sdk.pipelines.InitializationPipeline
import com.dranetec.sdk.pipelines.RegistrationResult
import com.dranetec.sdk.service.healthservice.LastActiveRecord
import com.dranetec.sdk.service.healthservice.StartEvent
import com.dranetec.sdk.service.healthservice.StartReason
import com.dranetec.sdk.utils.AppScopes
import com.dranetec.sdk.utils.ApplicationScope
import com.dranetec.sdk.utils.NotificationHelper
import com.dranetec.sdk.utils.ServiceLauncher
import org.greenrobot.eventbus.EventBus

/**
 * Backbone of the SDK that actually takes care of bringing up all the
 * goodness that is inside the SDK
 */
class DraneTecSDKService : Service() {

    private lateinit var mState: SdkServiceState
    private lateinit var config: SdkConfig
    private lateinit var mNetworkManager: AuthorizedNetworkManager
    private lateinit var serviceManager: ServiceManager
    private lateinit var mEventsQueue: EventsQueue
    private var notificationText: String? = null
    private var notificationTitle: String? = null
    private lateinit var mAccountRepository: AccountRepository
    private var notificationSmallIcon: Int = -1
    private var notificationLargeIcon: Int = -1
    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Runs before the account check, so even a service that is about to stop has gone
        // foreground; the notification fields still hold their defaults here (icons -1, title and
        // text null), because they are only loaded in updateNotification.
        startForegroundNotification()
        DebugLog.d("DraneTecSDKService", "onCreate")
        mAccountRepository = ApplicationScope.INSTANCE.getAccount()
        // Returning here leaves every lateinit field unassigned, which is why onStartCommand tests
        // mState before touching any of them.
        if (!mAccountRepository.isAccountValid()) {
            AppScopes.launchInBackgroundScope{
                stopSelf()
            }
            return
        }
        // The components fetched here are the objects every later branch works through.
        val instance = ApplicationScope.INSTANCE.getOrCreateComponents(ApplicationScope.INSTANCE.getAccount())
        mState = instance.sdkState
        config = instance.config
        mNetworkManager = instance.networkManager
        mEventsQueue = instance.eventsQueue
        serviceManager = instance.serviceManager
    }


    private fun startSdkFromIntent(intent: Intent) {
        // Defaults to false when the extra is absent, so the pipeline then does not ask for
        // missing permissions.
        val requestPermissions = intent.getBooleanExtra(
            "com.dranetec.sdk.service.SHOULD_REQEST_PERMISSIONS_IF_MISSING",
            false
        )
        val initPipeline =
            InitializationPipeline(
                applicationContext,
                mNetworkManager,
                config,
                mState,
                requestPermissions,
                mAccountRepository
            )
        // The record is only built when a "last_active" extra exists; otherwise the start event
        // carries null.
        val lastActiveRecord =
            if (!intent.hasExtra("last_active")) null else LastActiveRecord(intent)
        // Callers must supply the hint extra; without it the !! throws inside onStartCommand,
        // before the pipeline runs and before onTaskFinished is reached.
        val reason = intent.getStringExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA")!!
        val event = StartEvent(startReason = StartReason.fromHint(reason),
            lastActiveRecord = lastActiveRecord)
        DebugLog.d("DraneTecSDKService", "Got start event $event")
        // The pipeline runs off the calling thread, so onStartCommand returns before the
        // registration result is known.
        AppScopes.launchInBackgroundScope {
            when (initPipeline.executePipeline()) {
                // If everything is going good and we have enough consent to start the tracking,
                // we do it
                RegistrationResult.SUCCESS -> {
                    try {

                        // If starting the services fails, the service stops itself and posts
                        // a TrackingError for EventBus subscribers.
                        serviceManager.onTrackingStart(event)
                    } catch (e: Throwable) {
                        // Any Throwable from starting services, not only exceptions, lands here.
                        DebugLog.w(
                            "DraneTecSDKService",
                            "Failed to start SDK services ${e.localizedMessage}"
                        )
                        stopSelf()
                        EventBus.getDefault().post(TrackingError())
                    }
                }
                // If we are missing some permissions, we report them in a health event
                // and stop the service
                RegistrationResult.MISSING_PERMISSIONS -> {
                    // The health event carries the resumption and permission status keys read from
                    // the shared state, sent as a single-item list through the events queue before
                    // the service stops.
                    val permissionStatus = PermissionStatus(mState, applicationContext)
                    val eventFactory = ApplicationScope.INSTANCE.getEventFactory()
                    mEventsQueue.sendEvents(
                        listOf(
                            eventFactory.getHealthEvent(
                                permissionStatus.getResumptionStatusKey(),
                                permissionStatus.getPermissionStatusKey()
                            )
                        )
                    )
                    AppScopes.launchInBackgroundScope {
                        stopSelf()
                    }
                }
                // If the account is invalid, we post an error event and stop the service
                RegistrationResult.INVALID_ACCOUNT -> {
                    // Posts a TrackingErrorEvent wrapping the error, a different event type from
                    // the bare TrackingError posted when starting services fails.
                    EventBus.getDefault()
                        .post(TrackingErrorEvent(TrackingError(2)))
                    AppScopes.launchInBackgroundScope {
                        stopSelf()
                    }
                }
            }
        }
    }

    private fun pauseTracking(eventLabel: String?) {
        DebugLog.d("DraneTecSDKService", "onTrackingPaused")
        // TODO: Any exceptions here would leave the SDKService active
        AppScopes.launchInBackgroundScope {
            // A null label becomes an empty string; services are paused before the session is
            // reset, and the service only stops after both.
            serviceManager.onTrackingPaused(eventLabel.orEmpty())
            mState.resetSession()
            stopSelf()
        }
    }

    private fun loadNotificationParams() {
        // Reads from mState, so this must only run after onCreate assigned it; updateNotification
        // is only reached past the isInitialized check in onStartCommand.
        val notificationState = mState.notificationState
        notificationSmallIcon =
            notificationState.getSmallIcon()
        notificationLargeIcon = notificationState.getLargeIcon()
        notificationText =
            notificationState.getBody()
        notificationTitle = notificationState.getTitle()
    }

    private fun startForegroundNotification() {
        // Uses the same id as updateNotification, so later updates replace this notification
        // instead of adding another.
        startForeground(
            101010,
            NotificationHelper.INSTANCE.buildNotification(
                applicationContext,
                notificationSmallIcon, notificationLargeIcon, notificationTitle, notificationText
            )
        )
    }

    private fun updateNotification() {
        loadNotificationParams()
        NotificationHelper.INSTANCE.updateNotification(
            applicationContext,
            notificationSmallIcon, notificationLargeIcon, notificationTitle, notificationText, 101010
        )
    }

    /**
     * We branch off on the basis of what action triggered this command and follow
     * different code paths for it
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        DebugLog.i("DraneTecSDKService", "onStartCommand")
        // onCreate found the account invalid, assigned no component and is already stopping.
        if (!::mState.isInitialized) {
            launcher.onTaskFinished()
            return START_NOT_STICKY
        }
        val action = intent.action
        DebugLog.d("DraneTecSDKService", "Received intent with action $action")
        // Start, restart and boot share one path: announce the start, refresh the notification
        // from saved settings, then launch the async pipeline.
        when(action) {
            "com.dranetec.sdk.service.DraneTecSdkService.ACTION_START",
            "com.dranetec.sdk.service.DraneTecSdkService.ACTION_RESTART",
            Intent.ACTION_BOOT_COMPLETED -> {
                EventBus.getDefault().post(TrackingStartEvent())
                updateNotification()
                startSdkFromIntent(intent)
                launcher.onTaskFinished()
                // START_REDELIVER_INTENT asks Android to restart the service with this same intent
                // if the process is killed, so the start extras are read again.
                return START_REDELIVER_INTENT
            }
            "com.dranetec.sdk.service.DraneTecSdkService.ACTION_UPDATE_NOTIFICATION" -> {
                updateNotification()
                launcher.onTaskFinished()
                return START_REDELIVER_INTENT
            }
            "com.dranetec.sdk.service.DraneTecSdkService.ACTION_STOP" -> {
                EventBus.getDefault().post(TrackingStopEvent())
                pauseTracking(intent.getStringExtra("com.dranetec.sdk.service.EVENT_HINT_EXTRA"))
                launcher.onTaskFinished()
                // START_NOT_STICKY keeps a stopped service from being recreated by the system
                // after the process dies.
                return START_NOT_STICKY
            }
            else -> {
                DebugLog.w(
                    "DraneTecSDKService",
                    "Received unknown intent action $action. Ignoring"
                )
                launcher.onTaskFinished()
                // Unknown actions are ignored but still return the redelivering mode.
                return START_REDELIVER_INTENT
            }
        }
    }

    /**
     * One static launcher serves both the callers outside the service and the instance code, which
     * reports each handled command to it.
     */
    companion object Launcher {
        private val launcher = ServiceLauncher(DraneTecSDKService::class.java)

        /**
         * Whether or not the SDK service is currently running.
         */
        fun isEnabled(context: Context): Boolean = launcher.isServiceRunning(context)

        /**
         * Hands the intent configured by [block] to the service launcher to start the service.
         */
        fun startService(
            context: Context,
            block: Intent.() -> Unit,
        ) {
            launcher.startService(context, block)
        }

        /**
         * The block configures the intent handed to the launcher, typically with a stop action and
         * an event hint read in onStartCommand.
         */
        fun stopService(context: Context, block: Intent.() -> Unit) {
            launcher.stopService(context,block)
        }
    }
}
