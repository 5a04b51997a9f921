/*
 * Reads the current battery charge from the system BatteryManager, which is fetched once from the
 * given context when the monitor is built.
 */
package com.dranetec.sdk.battery

import android.content.Context
import android.os.BatteryManager

class BatteryMonitor(private val appContext: Context) {

    private val batteryManager = appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

    fun getBatteryLevel(): Int {
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }
}
