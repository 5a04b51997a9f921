/*
 * Builds a stable device UUID from the Android ID and account UUID, and checks JWT expiry by
 * decoding the payload's exp claim; an unreadable token counts as never expiring.
 */
package com.dranetec.sdk.account

import android.util.Base64

import com.dranetec.sdk.utils.OsApis

import org.json.JSONObject

import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

internal fun getDeviceUuid(trackingAccountUuid: String, deviceInfo: OsApis): String =
    generateDeviceUuid(trackingAccountUuid, deviceInfo)

internal fun isTokenExpired(token: String): Boolean = isExpired(token)

private fun generateDeviceUuid(trackingAccountUuid: String, deviceInfo: OsApis): String {
    // Name-based UUID: the same inputs always give the same ID.
    val hashInput = "${deviceInfo.androidId}$trackingAccountUuid"
    return UUID.nameUUIDFromBytes(hashInput.toByteArray())
        .toString()
        .uppercase()
}

/** Returns the token's `exp` claim in millis, or Long.MAX_VALUE if it can't be read. */
fun getTokenExpiryMillis(jwtTokenString: String): Long {
    return try {
        // The payload is the second dot-separated part; a token with no dot throws into the catch.
        val jwtBody = jwtTokenString.split(".")[1]
        val content = String(Base64.decode(jwtBody, Base64.URL_SAFE))
        val jwtPayload = JSONObject(content)

        // exp is in seconds: 1000 becomes 1000000 ms.
        TimeUnit.SECONDS.toMillis(jwtPayload.getLong("exp"))
    } catch (e: Throwable) {
        Long.MAX_VALUE
    }
}

private fun isExpired(jwtToken: String): Boolean {
    return System.currentTimeMillis() > getTokenExpiryMillis(jwtToken)
}
