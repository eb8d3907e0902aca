/*
 * Holds one stored speed measurement as immutable values that both repositories save and return;
 * id stays 0 until a repository assigns one.
 */
package tv.aldezo.speedlens.data

import tv.aldezo.speedlens.measurement.MeasurementMode
import tv.aldezo.speedlens.measurement.SpeedUnit
import tv.aldezo.speedlens.tracking.Confidence

/**
 * fpsUsed, thumbnailPath and videoUri are nullable to match the nullable measurements columns.
 */
data class MeasurementEntity(
    val id: Long = 0L,
    val createdAtMillis: Long,
    val mode: MeasurementMode,
    val speedValue: Double,
    val speedUnit: SpeedUnit,
    val distanceMeters: Double,
    val elapsedSeconds: Double,
    val confidence: Confidence,
    val fpsUsed: Double?,
    val direction: String,
    val note: String,
    val thumbnailPath: String? = null,
    val videoUri: String? = null,
)
