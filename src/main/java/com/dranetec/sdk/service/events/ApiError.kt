package com.dranetec.sdk.service.events

/**
 * Base of the events posted on the EventBus; the name tells the event apart in logs.
 */
open class ApiError(val name: String) {
    override fun toString() = "${javaClass.simpleName}($name)"
}
