/*
 * Holds one automatic speed reading: an optional speed with its confidence and status text, plus
 * the direction, timing, scale and camera-motion figures it was derived from.
 */
package tv.aldezo.speedlens.tracking

import tv.aldezo.speedlens.measurement.SpeedResult

data class AutoSpeedEstimate(
    val speed: SpeedResult?,
    val confidence: Confidence,
    val status: String,
    val direction: AutoDirection,
    val elapsedSeconds: Double?,
    val fps: Double?,
    val scaleMeters: Double?,
    val targetLocked: Boolean,
    val imageSpeedFractionPerSecond: Double,
    val speedHeld: Boolean = false,
    val cameraMotionFractionPerSecond: Float = 0f
)
