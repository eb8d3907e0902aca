/*
 * Turns raw gyroscope and accelerometer events into a DeviceStability report. onSensorChanged
 * stores either the latest rotation-rate magnitude or the size of the change between consecutive
 * accelerometer readings, and level then grades both against the companion thresholds. start must
 * come first: it resets the stored readings and registers whichever of the two sensors the device
 * has. stop unregisters the listener and drops the callback, so any later event reports nothing.
 */
package tv.aldezo.speedlens.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt
import tv.aldezo.speedlens.tracking.DeviceStability
import tv.aldezo.speedlens.tracking.StabilityLevel

/**
 * Rates how steady the phone is held from the gyroscope (rotation rate) and the accelerometer
 * (change of acceleration between two readings). Reports on the main thread after each reading.
 */
class DeviceStabilityMonitor(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var onStability: ((DeviceStability) -> Unit)? = null
    private var gyroRadiansPerSecond: Float? = null
    private var accelerationDelta: Float? = null
    private var lastAcceleration: FloatArray? = null

    fun start(onStability: (DeviceStability) -> Unit) {
        this.onStability = onStability
        gyroRadiansPerSecond = null
        accelerationDelta = null
        lastAcceleration = null
        // A sensor the device lacks is skipped; with neither sensor present no events arrive and
        // nothing is ever reported.
        listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER).forEach { type ->
            sensorManager.getDefaultSensor(type)?.let { sensor ->
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
            }
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        onStability = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> gyroRadiansPerSecond = length(event.values[0], event.values[1], event.values[2])
            Sensor.TYPE_ACCELEROMETER -> {
                // The copy keeps this reading's three axes as the stored baseline and leaves out
                // any extra values the event carries.
                val current = event.values.copyOf(3)
                // The first accelerometer reading after start only sets the baseline, so
                // accelerationDelta stays null until a second reading arrives.
                lastAcceleration?.let { last ->
                    accelerationDelta = length(current[0] - last[0], current[1] - last[1], current[2] - last[2])
                }
                lastAcceleration = current
            }
            else -> return
        }
        onStability?.invoke(DeviceStability(gyroRadiansPerSecond, accelerationDelta, level()))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun level(): StabilityLevel {
        val gyro = gyroRadiansPerSecond
        val shake = accelerationDelta
        // In the checks below a missing reading counts as 0, so one sensor alone can still give a
        // grade. For example, gyro 0.5 with no shake reading gives Warning (0.35 ≤ 0.5 < 1.2),
        // while gyro 0.2 with shake 3.0 gives TooMuch.
        if (gyro == null && shake == null) return StabilityLevel.Unknown
        return when {
            (gyro ?: 0f) >= TOO_MUCH_GYRO_RADIANS_PER_SECOND || (shake ?: 0f) >= TOO_MUCH_ACCELERATION_DELTA ->
                StabilityLevel.TooMuch
            (gyro ?: 0f) >= WARNING_GYRO_RADIANS_PER_SECOND || (shake ?: 0f) >= WARNING_ACCELERATION_DELTA ->
                StabilityLevel.Warning
            else -> StabilityLevel.Stable
        }
    }

    private fun length(x: Float, y: Float, z: Float): Float = sqrt(x * x + y * y + z * z)

    companion object {
        const val WARNING_GYRO_RADIANS_PER_SECOND = 0.35f
        const val TOO_MUCH_GYRO_RADIANS_PER_SECOND = 1.2f
        const val WARNING_ACCELERATION_DELTA = 0.8f
        const val TOO_MUCH_ACCELERATION_DELTA = 2.5f
    }
}
