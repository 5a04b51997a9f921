/*
 * Sends requests with a Bearer token, getting one through AuthDataStep before each send, and
 * handles a rejected token by clearing the cached one and running the request again. execute
 * checks account validity and the retry limit, then resolves the token on a background coroutine.
 * sendWithBearerToken swaps in a wrapping error listener so that a 401 reaches onAuthError, which
 * bumps the request's retryCount before calling execute again. enqueue skips all of this and is
 * what AuthDataStep uses for the token request itself.
 */
package com.dranetec.sdk.network

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.dranetec.sdk.config.SdkConfig
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.account.AccountRepository
import com.dranetec.sdk.utils.AppScopes

internal class AuthorizedNetworkManager(
    private val config: SdkConfig,
    private val accountRepository: AccountRepository,
    private val httpClient: HttpClient
) :
    NetworkManager {

    override fun execute(networkRequest: RequestConfig) {
        DebugLog.d("NetworkManagerImpl", "Executing request $networkRequest")
        if (!accountRepository.isAccountValid()) {
            networkRequest.errorListener.onErrorResponse(
                VolleyError("Invalid account")
            )
            return
        }
        // The check runs before any token work, so a request re-run by onAuthError stops here once
        // its count reaches the limit; the caller then receives a 401 built with no body and no
        // headers.
        if (RequestConfig.MAX_AUTH_RETRIES == networkRequest.retryCount) {

            /* Do not retry authenticating the user once the auth retry limit is reached */
            networkRequest.errorListener.onErrorResponse(
                VolleyError(
                    NetworkResponse(
                        401,  /* data= */
                        null,  /* notModified= */
                        false,  /* networkTimeMs= */
                        0L,  /* allHeaders= */
                        null
                    )
                )
            )
            return
        }

        // A new step is built per call, but it reads the shared AccountRepository, so the cached
        // token is shared by all requests.
        val authStep = AuthDataStep(config, this, accountRepository)
        AppScopes.launchInBackgroundScope {
            when (val authState = authStep.fetchAuthState()) {
                is AccessToken -> sendWithBearerToken(networkRequest, authState.token)
                else -> {
                    DebugLog.d("NetworkManagerImpl", "Can't perform the request without a token")
                    networkRequest.errorListener.onErrorResponse(
                        VolleyError("Can't obtain authentication token")
                    )
                }
            }
        }
    }

    /**
     * Enqueue direct request with no access token and with no auth errors handling.
     */
    fun enqueue(
        request: RequestConfig
    ) {
        httpClient.post(request, Request.Method.POST)
    }

    private fun sendWithBearerToken(
        request: RequestConfig,
        token: String
    ) {
        request.additionalHeaders["Authorization"] = "Bearer $token"
        val listener = request.errorListener
        // The caller's listener is kept aside so that onAuthError can restore it before a retry;
        // otherwise each retry would wrap the previous wrapper.
        request.errorListener = Response.ErrorListener { error ->
            onAuthError(listener, request, error)
        }
        httpClient.post(
            request,
            request.requestMethod
        )
    }

    private fun onAuthError(
        listener: Response.ErrorListener, request: RequestConfig, newRequestError: VolleyError?
    ) {
        // With no network response there is no HTTP status to check, so the error goes straight to
        // the caller.
        if (newRequestError?.networkResponse == null) {
            listener.onErrorResponse(newRequestError)
            return
        }
        if (401 == newRequestError.networkResponse.statusCode) {
            DebugLog.e("NetworkManagerImpl", "invalid auth token")
            accountRepository.updateLatestAuthToken(null)
            // The retry wraps the caller's own listener again, so a 401 at the retry limit reaches it.
            request.errorListener = listener
            request.retryCount = request.retryCount + 1
            execute(request)
        } else {
            // Other error Hand-off original error
            listener.onErrorResponse(newRequestError)
        }
    }
}
