/*
 * Makes one device registration attempt: it fetches a push token, registers the device, and on a
 * PushTokenFailure schedules a retry through the SDK controller with a doubled delay. Each call
 * builds fresh step objects, so nothing carries over between attempts except what the account
 * repository holds. The retry runs on the main looper and fires only if the account is still valid
 * at that moment.
 */
package com.dranetec.sdk.pipelines

import android.content.Context
import android.os.Handler
import com.dranetec.sdk.account.AccountRepository
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.network.AuthorizedNetworkManager
import com.dranetec.sdk.service.SdkServiceState
import com.dranetec.sdk.utils.ApplicationScope
import java.util.concurrent.TimeUnit

private const val TAG = "RegistrationPipeline"

internal class RegistrationPipeline(
    private val context: Context,
    private val sdkServiceState: SdkServiceState,
    private val networkManager: AuthorizedNetworkManager,
    private val config: SdkConfig,
    private val accountRepository: AccountRepository,
    private val retryDelaySeconds:Int
) {

    suspend fun registerAsync() {

        val pushTokenRetriever = FetchPushTokenStep(accountRepository)
        val pushTokenResult = pushTokenRetriever.fetchPushToken()
        // A failed push token fetch ends the attempt with no registration and no retry scheduled.
        if (pushTokenResult == Failure.instance) {
            return
        }
        val registrationStep = DeviceRegistration(context, networkManager, sdkServiceState, config, accountRepository, ApplicationScope.INSTANCE.deviceInfo)
        // Only PushTokenFailure and PushTokenPending.instance are handled; any other result is
        // ignored.
        when (val registrationResult = registrationStep.register()) {
            is PushTokenFailure -> {
                DebugLog.d(TAG,"Failed to register ${registrationResult.error}. Retrying...")
                scheduleRetry()
            }
            PushTokenPending.instance -> {
                DebugLog.d(TAG, " Device was succesfully registered")
            }
        }
    }

    private fun scheduleRetry(){
        // The Handler uses the main looper, so the retry callback runs on the main thread rather
        // than in the suspending caller's context.
        val busyWorkHandler = Handler(context.mainLooper)
        busyWorkHandler.postDelayed({
            //double check that the account is not invalidated
            if (accountRepository.isAccountValid()) {
                // With retryDelaySeconds of 5, this runs after 5000 ms and asks for the next retry
                // with 10 seconds.
                ApplicationScope.INSTANCE.getOrCreateComponents(accountRepository).sdkController.retryRegistration(retryDelaySeconds * 2)
            }
        }, TimeUnit.SECONDS.toMillis(retryDelaySeconds.toLong()))

    }
}
