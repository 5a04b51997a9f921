/*
 * Resolves an auth state for a request: the cached token if there is one, otherwise a token
 * requested from the authenticate URL with Basic credentials built from the publishable key, or
 * NoToken when the account is invalid or that request fails. fetchAuthState suspends until one of
 * these paths resumes the continuation, either at once or later from a Volley callback. The token
 * request goes out through the network manager's enqueue, which adds no Bearer header and no 401
 * retry, so authentication cannot loop back into itself. Failed token requests are classified by
 * status and body and announced on the default EventBus.
 */
package com.dranetec.sdk.network

import android.util.Base64
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.JsonObject
import com.dranetec.sdk.TrackingError
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.account.AccountRepository
import com.dranetec.sdk.events.TrackingErrorEvent
import com.dranetec.sdk.utils.ApplicationScope
import org.greenrobot.eventbus.EventBus
import java.nio.charset.StandardCharsets
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class AuthDataStep(
    private val config: SdkConfig,
    private val networkManager: AuthorizedNetworkManager,
    private val accountRepository: AccountRepository
) {

    /**
     * Each branch resumes the continuation exactly once and then ends; a second resume would throw
     * IllegalStateException, which is why the invalid-account branch returns right away.
     */
    suspend fun fetchAuthState(): AuthState = suspendCoroutine { continuation ->
        if (!accountRepository.isAccountValid()) {
            DebugLog.w(TAG, "Account is invalid. Won't fetch the token")
            continuation.resume(NoToken.INSTANCE)
            return@suspendCoroutine
        }
        // A stored token is returned as it is; AuthorizedNetworkManager clears it after a 401, so
        // the next call lands in the fetch branch.
        val authToken: String? = accountRepository.getLatestAuthToken()
        if (null == authToken) {
            val requestBody = ApplicationScope.INSTANCE.gson.toJsonTree(
                mapOf(
                    "device_id" to accountRepository.getDeviceId(),
                    "scope" to "generation"
                )
            )
            val authHttpPostRequest = RequestConfig(
                TAG,
                config.authenticateUrl,
                requestBody,
                object : Response.Listener<JsonObject> {
                    override fun onResponse(response: JsonObject) {
                        DebugLog.d(TAG, "Got auth token response")
                        // The token is cached before resuming, so later calls take the cached
                        // branch instead of authenticating again.
                        val token = response["access_token"].asString
                        accountRepository.updateLatestAuthToken(token)
                        continuation.resume(AccessToken(token))
                    }
                },
                AuthErrorListener(continuation),
                Request.Method.POST
            )
            // The credentials are the publishable key as user name with an empty password, hence
            // the trailing colon; NO_WRAP keeps the Base64 text on one line, as a header value
            // must be.
            val basicHeader = "Basic " + Base64.encodeToString(
                (accountRepository.getPublishableKey() + ":").toByteArray(
                    StandardCharsets.UTF_8
                ),
                Base64.NO_WRAP
            )
            authHttpPostRequest.additionalHeaders["Authorization"] = basicHeader
            networkManager.enqueue(authHttpPostRequest)
        } else {
            DebugLog.d(TAG, "Returning cached login")
            continuation.resume(AccessToken(authToken))
        }
    }

    internal class AuthErrorListener(private val continuation: Continuation<AuthState>) :
        Response.ErrorListener {

        /**
         * Every failure resumes with NoToken, so the caller sees the same outcome whatever the
         * cause. Only trial-ended and 401 responses also post a TrackingErrorEvent, and a
         * trial-ended response first posts AccessDeniedError.
         */
        override fun onErrorResponse(error: VolleyError?) {
            DebugLog.w(TAG, "Authentication failed", error)
            var trackingEvent: TrackingErrorEvent? = null
            val response = error?.networkResponse
            if (isTrialEnded(response)) {
                EventBus.getDefault().post(AccessDeniedError())
                // The error carries the raw response body decoded with the platform default
                // charset, or null when the response has no body.
                val error = TrackingError(2, response?.data?.let { String(it) })
                trackingEvent = TrackingErrorEvent(error)
            } else if (isUnauthorized(response)) {
                trackingEvent = TrackingErrorEvent(TrackingError(1))
            }
            if (trackingEvent != null) {
                EventBus.getDefault().post(trackingEvent)
            }
            continuation.resume(NoToken.INSTANCE)
        }
    }

    companion object {
        private const val TAG = "GetAuthDataStep"
        private val NON_RETRYABLE_CODES = listOf(400, 403)

        /**
         * A null response, as after a timeout or connection failure, compares unequal to 401 and
         * yields false.
         */
        fun isUnauthorized(response: NetworkResponse?) = response?.statusCode == 401

        // A non-retryable status whose body mentions the ended trial
        fun isTrialEnded(response: NetworkResponse?) =
            response?.statusCode in NON_RETRYABLE_CODES &&
                    response?.data?.let { String(it) }.orEmpty().contains("trial ended")
    }
}
