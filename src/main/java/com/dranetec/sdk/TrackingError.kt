package com.dranetec.sdk

/**
 * An error reported to the app through TrackingErrorEvent: a code and, where the server sent one,
 * its message.
 */
class TrackingError @JvmOverloads constructor(val code: Int = 0, val message: String? = null) {
    override fun toString() = "TrackingError(code=$code, message=$message)"
}
