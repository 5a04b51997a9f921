/*
 * Launches SDK work as coroutines in one of two process-wide scopes; every launch carries the same
 * handler, which logs any uncaught exception that reaches it.
 */
package com.dranetec.sdk.utils

import com.dranetec.sdk.logging.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

object AppScopes {

    @JvmStatic
    val instance: AppScopes
        get() = this

    // Reports uncaught coroutine exceptions to the logger
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Logger.INSTANCE.logException(exception, "coroutine_exception", null)
    }

    /**
     * MainScope, so blocks launched here run on the main thread.
     */
    private val backgroundScope: CoroutineScope = MainScope()

    /**
     * With no dispatcher in this context, launches here run on Dispatchers.Default.
     */
    private val computeScope: CoroutineScope = CoroutineScope(EmptyCoroutineContext)

    fun launchInComputeScope(block: suspend CoroutineScope.() -> Unit): Job =
        computeScope.launch(exceptionHandler, block = block)

    fun launchInBackgroundScope(block: suspend CoroutineScope.() -> Unit): Job =
        backgroundScope.launch(exceptionHandler, block = block)
}
