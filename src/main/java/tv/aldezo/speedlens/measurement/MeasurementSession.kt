/*
 * Bundles one measurement: distance in meters, elapsed seconds, computed speed and confidence,
 * plus optional frame rate, note, video URI and thumbnail path.
 */
package tv.aldezo.speedlens.measurement

import tv.aldezo.speedlens.tracking.Confidence

data class MeasurementSession(
    val mode: MeasurementMode,
    val distanceMeters: Double,
    val elapsedSeconds: Double,
    val speed: SpeedResult,
    val confidence: Confidence,
    val fpsUsed: Double?,
    val direction: String,
    val note: String = "",
    val videoUri: String? = null,
    val thumbnailPath: String? = null,
)
