/*
 * Motion-sensor readings with a stability level; Unknown stands for having no readings, with both
 * values null.
 */
package tv.aldezo.speedlens.tracking

data class DeviceStability(
    val gyroRadiansPerSecond: Float?,
    val accelerationDelta: Float?,
    val level: StabilityLevel,
) {
    companion object {
        val Unknown = DeviceStability(
            gyroRadiansPerSecond = null,
            accelerationDelta = null,
            level = StabilityLevel.Unknown,
        )
    }
}
