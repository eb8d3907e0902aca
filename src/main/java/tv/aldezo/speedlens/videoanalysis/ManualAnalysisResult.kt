/*
 * Bundles one manual gate measurement's speed, elapsed seconds and confidence grade.
 */
package tv.aldezo.speedlens.videoanalysis

import tv.aldezo.speedlens.measurement.SpeedResult
import tv.aldezo.speedlens.tracking.Confidence

data class ManualAnalysisResult(
    val speed: SpeedResult,
    val elapsedSeconds: Double,
    val confidence: Confidence,
)
