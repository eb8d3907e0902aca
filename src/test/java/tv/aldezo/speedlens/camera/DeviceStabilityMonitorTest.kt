/*
 * Checks that DeviceStabilityMonitor, running on Robolectric's shadow SensorManager, turns
 * gyroscope and accelerometer events into DeviceStability reports. The test registers shadow
 * sensors, starts the monitor with a callback that collects every report, sends events through the
 * shadow, and checks the newest report after each one. It then stops the monitor and checks that
 * it is no longer a listener.
 */
package tv.aldezo.speedlens.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import tv.aldezo.speedlens.tracking.DeviceStability
import tv.aldezo.speedlens.tracking.StabilityLevel

@RunWith(RobolectricTestRunner::class)
class DeviceStabilityMonitorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensors = shadowOf(sensorManager)

    /**
     * Looks up the default sensor of the type, so that type must already be added to the shadow
     * manager, and delivers one three-axis event to every registered listener.
     */
    private fun send(type: Int, x: Float, y: Float, z: Float) {
        val sensor = sensorManager.getDefaultSensor(type)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, y, z)).build())
    }

    @Test
    fun levelsFollowRotationRateAndChangeOfAcceleration() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val monitor = DeviceStabilityMonitor(context)
        val reports = mutableListOf<DeviceStability>()
        monitor.start { reports += it }
        assertTrue(sensors.hasListener(monitor))

        // The first accelerometer reading has nothing to compare with.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        assertEquals(StabilityLevel.Unknown, reports.last().level)
        send(Sensor.TYPE_ACCELEROMETER, 0.3f, 0f, 9.8f)
        assertEquals(StabilityLevel.Stable, reports.last().level)
        assertEquals(0.3f, reports.last().accelerationDelta!!, 1e-4f)
        assertNull(reports.last().gyroRadiansPerSecond)
        // Rotation rate is reported as the length of the vector, sqrt(0.3² + 0.4²) = 0.5 rad/s,
        // which is enough for Warning.
        send(Sensor.TYPE_GYROSCOPE, 0.3f, 0.4f, 0f)
        assertEquals(0.5f, reports.last().gyroRadiansPerSecond!!, 1e-4f)
        assertEquals(StabilityLevel.Warning, reports.last().level)
        // An acceleration change of 3.0 from the previous reading gives TooMuch.
        send(Sensor.TYPE_ACCELEROMETER, 3.3f, 0f, 9.8f)
        assertEquals(StabilityLevel.TooMuch, reports.last().level)

        monitor.stop()
        assertFalse(sensors.hasListener(monitor))
    }
}
