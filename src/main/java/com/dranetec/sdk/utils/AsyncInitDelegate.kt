package com.dranetec.sdk.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.runBlocking

internal class AsyncInitDelegate<T>(
    private val initializer: suspend () -> T
) : ReadWriteProperty<Any?, T> {

    private var value: T? = null

    /**
     * Launched when the delegate is created, not on first read.
     */
    val job =
        AppScopes.instance
            .launchInComputeScope({
                setResult(initializer())
            })

    /** Set once a value is assigned, so a late initializer result can't overwrite it. */
    private var assigned = false

    @Synchronized
    fun setResult(result: T) {
        if (!assigned) value = result
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // A null result also lands here, but join returns at once after the job has completed.
        if (value == null) {
            // blocks the caller until the initializer has finished
            runBlocking { job.join() }
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * Cancels a still-running initializer before storing the assigned value.
     */
    @Synchronized
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        assigned = true
        if (job.isActive) {
            job.cancel()
        }
        this.value = value
    }
}
