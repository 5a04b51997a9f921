package com.dranetec.sdk

import android.content.Context
import android.location.Location
import com.dranetec.sdk.account.AccountRepository
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.models.GeoJSONLocation
import com.dranetec.sdk.models.GeotagProcessor
import com.dranetec.sdk.network.AuthorizedNetworkManager
import com.dranetec.sdk.permissions.WhitelistingStep
import com.dranetec.sdk.pipelines.RegistrationPipeline
import com.dranetec.sdk.pipelines.UpdateConfigStep
import com.dranetec.sdk.service.DraneTecSDKService
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.service.healthservice.StartReason
import com.dranetec.sdk.service.sync.SyncTrigger
import com.dranetec.sdk.service.sync.SyncTriggerHandler
import com.dranetec.sdk.utils.AppScopes
import com.dranetec.sdk.utils.ApplicationScope

/**
 * The app's handle on the SDK for one account: starts and stops tracking and hands each call on
 * to the part that serves it.
 */
class SdkController internal constructor(
    private val sdkServiceState: SdkServiceState,
    private val context: Context,
    private val networkManager: AuthorizedNetworkManager,
    private val config: SdkConfig,
    private val locationMonitor: LocationMonitor,
    private val geotagProcessor: GeotagProcessor,
    private val account: AccountRepository,
    private val syncTriggerHandler: SyncTriggerHandler
) {
    /** Setting a config URL downloads that config and applies it. */
    var configUrl: String? = null
        set(value) {
            field = value ?: return
            val scope = ApplicationScope.INSTANCE
            val step = UpdateConfigStep(scope.networkManager, config, value, sdkServiceState, scope.scheduler, scope.configRepository)
            AppScopes.instance.launchInBackgroundScope { step.runStep() }
        }

    /**
     * A command's lastChanged (ISO time) must be newer than the last start and stop it saw, or it
     * is skipped as stale; calls from the app pass null.
     */
    fun startTracking(reason: StartReason, requestPermissions: Boolean, lastChanged: String?) {
        if (isStale(lastChanged)) return
        lastChanged?.let { sdkServiceState.setStartIntentTime(it) }
        sdkServiceState.setTracking(true)
        DraneTecSDKService.startService(context) {
            action = ACTION_START
            putExtra(EXTRA_HINT, reason.hint)
            putExtra(EXTRA_REQUEST_PERMISSIONS, requestPermissions)
        }
    }

    fun stopTracking(reason: String, lastChanged: String?) {
        if (isStale(lastChanged)) return
        lastChanged?.let { sdkServiceState.setStopIntentTime(it) }
        sdkServiceState.setTracking(false)
        DraneTecSDKService.stopService(context) {
            action = ACTION_STOP
            putExtra(EXTRA_HINT, reason)
        }
    }

    private fun isStale(lastChanged: String?) = lastChanged != null &&
            (lastChanged <= sdkServiceState.getStartIntentTime() || lastChanged <= sdkServiceState.getStopIntentTime())

    /** Asks the server for this device's settings now. */
    @JvmOverloads
    fun sync(trigger: SyncTrigger = SyncTrigger.APP_CALL) = syncTriggerHandler.handle(trigger)

    fun retryRegistration(retryDelaySeconds: Int) {
        val pipeline = RegistrationPipeline(context, sdkServiceState, networkManager, config, account, retryDelaySeconds)
        AppScopes.instance.launchInBackgroundScope { pipeline.registerAsync() }
    }

    fun addGeotag(data: Map<String, Any>, expectedLocation: GeoJSONLocation?): GeotagResult =
        geotagProcessor.createGeotag(data, expectedLocation)

    val locationOrOutage: LocationOrOutage<Location, OutageReason>
        get() = locationMonitor.locationOrOutage

    /** Shows the brand's whitelisting instructions; true when the user went through them. */
    suspend fun showWhitelistingPrompt(): Boolean = WhitelistingStep(sdkServiceState).showPrompt(context)

    fun setDeviceName(name: String?) {
        account.saveDeviceName(name)
        retryRegistration(REGISTRATION_RETRY_SECONDS)
    }

    fun setDeviceMetadata(metadata: String?) {
        account.saveDeviceMetaData(metadata)
        retryRegistration(REGISTRATION_RETRY_SECONDS)
    }

    companion object {
        const val ACTION_START = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_START"
        const val ACTION_STOP = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_STOP"
        const val EXTRA_HINT = "com.dranetec.sdk.service.EVENT_HINT_EXTRA"
        const val EXTRA_REQUEST_PERMISSIONS = "com.dranetec.sdk.service.SHOULD_REQEST_PERMISSIONS_IF_MISSING"
        private const val REGISTRATION_RETRY_SECONDS = 5

        /**
         * The app's entry: signs in with the publishable key and returns that account's controller.
         * A new key drops the previous account's state and builds a fresh component graph.
         */
        @JvmStatic
        fun getInstance(publishableKey: String): SdkController {
            val scope = ApplicationScope.INSTANCE
            val account = scope.account
            val previousKey = account.getPublishableKey()
            account.switchAccount(publishableKey, scope.deviceInfo)
            val components = if (previousKey == account.getPublishableKey()) {
                scope.getOrCreateComponents(account)
            } else {
                // Clearing the new graph resets its state in memory as well as in the store.
                scope.createComponents(account).also { if (previousKey != null) it.clear() }
            }
            components.sdkController.sync(SyncTrigger.GET_INSTANCE)
            return components.sdkController
        }
    }
}
