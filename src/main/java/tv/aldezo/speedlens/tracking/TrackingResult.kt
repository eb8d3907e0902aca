/*
 * Carries one frame's tracking output: an optional point and frame rate, a timestamp, two quality
 * flags, and stabilization values defaulting to zero.
 */
package tv.aldezo.speedlens.tracking

data class TrackingResult(
    val point: MotionPoint?,
    val fps: Double?,
    val frameTimestampNanos: Long,
    val multipleRegionsLikely: Boolean,
    val stableFrameTiming: Boolean,
    val stabilizationOffsetXFraction: Float = 0f,
    val stabilizationOffsetYFraction: Float = 0f,
    val cameraMotionFractionPerSecond: Float = 0f
)
