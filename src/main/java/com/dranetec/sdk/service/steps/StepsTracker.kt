package com.dranetec.sdk.service.steps

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.dranetec.sdk.models.StepsData
import java.util.concurrent.TimeUnit

/**
 * Counts steps with the step-counter sensor. Steps and time are measured from the last committed
 * point, which starts at the first sensor reading after start().
 */
class StepsTracker(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private var lastCount: Long? = null
    private var committedCount = 0L
    private var committedNanos = 0L

    fun start() {
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        lastCount = null
    }

    /** Steps since the last commit up to the given elapsed-realtime nanos, or null without readings. */
    @Synchronized
    fun getSteps(elapsedNanos: Long): StepsData? {
        val count = lastCount ?: return null
        val deltaNanos = (elapsedNanos - committedNanos).coerceAtLeast(0L)
        return StepsData(count - committedCount, TimeUnit.NANOSECONDS.toMillis(deltaNanos))
    }

    /** Moves the committed point past the steps that were just reported. */
    @Synchronized
    fun commitSteps(steps: StepsData) {
        committedCount += steps.numberOfSteps
        committedNanos += TimeUnit.MILLISECONDS.toNanos(steps.timeDelta)
    }

    @Synchronized
    override fun onSensorChanged(event: SensorEvent) {
        val count = event.values[0].toLong()
        if (lastCount == null) {
            committedCount = count
            committedNanos = event.timestamp
        }
        lastCount = count
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
