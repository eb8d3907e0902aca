/*
 * Turns a distance and two hand-marked gate timestamps into a speed with a confidence grade.
 * calculate validates the inputs, derives elapsed seconds, hands them to SpeedCalculator and
 * grades the gap.
 */
package tv.aldezo.speedlens.videoanalysis

import kotlin.math.abs
import tv.aldezo.speedlens.measurement.SpeedCalculator
import tv.aldezo.speedlens.tracking.Confidence

class ManualGateAnalysisViewModel {
    fun calculate(
        distanceMeters: Double,
        gateAMillis: Long?,
        gateBMillis: Long?,
    ): ManualAnalysisResult {
        require(distanceMeters > 0.0) { "Distance must be greater than zero." }
        require(gateAMillis != null && gateBMillis != null) { "Both gate timestamps are required." }

        // abs makes gate order irrelevant: A=1500, B=1200 gives 300 ms, which is 0.3 s.
        val elapsedSeconds = abs(gateBMillis - gateAMillis).toDouble() / 1_000.0
        val speed = SpeedCalculator.calculate(distanceMeters, elapsedSeconds)
        // Very short gaps between gates are harder to mark precisely by hand.
        val confidence = when {
            // Only equal timestamps land here.
            elapsedSeconds <= 0.0 -> Confidence.Low
            elapsedSeconds < 0.08 -> Confidence.Medium
            else -> Confidence.High
        }
        return ManualAnalysisResult(speed, elapsedSeconds, confidence)
    }
}
