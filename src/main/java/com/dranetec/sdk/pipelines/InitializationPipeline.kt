/*
 * Runs the first-time setup sequence and maps its outcome to a RegistrationResult: it checks the
 * stored auth state, fetches a push token, registers the device, then requests permissions. The
 * four step objects are built once in the constructor from the same account repository, config and
 * state. Only the auth check and the permission request decide the returned value; the push token
 * and registration outcomes are only logged.
 */
package com.dranetec.sdk.pipelines

import android.content.Context
import com.dranetec.sdk.account.AccountRepository
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.logging.LogTagSet
import com.dranetec.sdk.logging.Logger
import com.dranetec.sdk.network.AuthDataStep
import com.dranetec.sdk.network.AuthorizedNetworkManager
import com.dranetec.sdk.network.NoToken
import com.dranetec.sdk.permissions.PermissionsRequestStep
import com.dranetec.sdk.permissions.Success
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.utils.ApplicationScope

private const val TAG = "InitializationPipeline"

internal class InitializationPipeline(
    applicationContext: Context,
    networkManager: AuthorizedNetworkManager,
    config :SdkConfig,
    sdkState: SdkServiceState,
    requestBackgroundAccess: Boolean,
    accountRepository: AccountRepository
) {
    private val accountService = AuthDataStep(config, networkManager, accountRepository)
    private val pushTokenRetriever = FetchPushTokenStep(accountRepository)
    private val registrationStep = DeviceRegistration(applicationContext, networkManager, sdkState, config, accountRepository, ApplicationScope.INSTANCE.deviceInfo)
    /**
     * Whether background location is required is read from sdkState once, at construction, not on
     * each run of the pipeline.
     */
    private val permissionChecker = PermissionsRequestStep(applicationContext,  requestBackgroundAccess, sdkState.isBackgroundLocationRequired())

    suspend fun executePipeline() : RegistrationResult {
        Logger.INSTANCE.logWithChannel("executing initialization pipeline", LogTagSet(InitializationPipeline::class.java))
        // A NoToken auth state stops the pipeline before any push token, registration or
        // permission call.
        if (accountService.fetchAuthState() == NoToken.INSTANCE) {
            return RegistrationResult.INVALID_ACCOUNT
        }
        val pushTokenResult = pushTokenRetriever.fetchPushToken()
        DebugLog.v(TAG,"Push token retrieval result $pushTokenResult")
        val registrationResult = registrationStep.register()
        Logger.INSTANCE.logWithChannel("Registration result: $registrationResult", LogTagSet(registrationResult!!::class.java))
        // Any permission result other than Success yields MISSING_PERMISSIONS, whatever
        // registration returned.
        return when (permissionChecker.requestPermissions()) {
            Success.INSTANCE -> RegistrationResult.SUCCESS
            else -> RegistrationResult.MISSING_PERMISSIONS
        }
    }
}
