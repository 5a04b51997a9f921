package com.dranetec.sdk

import android.content.Context
import android.location.Location
import com.dranetec.sdk.account.AccountRepository
import com.dranetec.sdk.service.SdkServiceState

/** Tells the app the device's current location, or why there is none. */
class LocationMonitor internal constructor(
    context: Context,
    private val sdkServiceState: SdkServiceState,
    account: AccountRepository
) {
    val locationOrOutage: LocationOrOutage<Location, OutageReason>
        get() = sdkServiceState.locationOrOutage
}
