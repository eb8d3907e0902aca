/*
 * Estimates speed by fitting a straight line to a sliding window of position samples no older than
 * 1.2 seconds and taking the length of its slope. Each add checks the sample first and clears the
 * whole window on a finite-value or quality failure, a gap over 0.2 s, or a jump faster than 35
 * units per second. An estimate comes back only once at least 10 samples span 0.65 s or more.
 */
package tv.aldezo.speedlens.tracking.handheld

import kotlin.collections.ArrayDeque
import kotlin.math.pow
import kotlin.math.sqrt

class WorldSpeedEstimator {
    private val samples = ArrayDeque<WorldSample>()

    fun reset() {
        samples.clear()
    }

    fun add(sample: WorldSample): WorldEstimate? {
        if (!sample.position.finite() || !sample.quality.isFinite() || sample.quality < 0.84) {
            reset()
            return null
        }
        samples.lastOrNull()?.let { prev ->
            val dtWall = (sample.timestampNanos - prev.timestampNanos) / 1_000_000_000.0
            // A sample not later than the previous one is dropped, but the window is kept.
            if (dtWall <= 0.0) return null
            if (dtWall > 0.20) {
                reset()
                return null
            }
            val instantaneousSpeed = (sample.position - prev.position).length() / dtWall
            if (instantaneousSpeed > 35.0) {
                reset()
                return null
            }
        }
        samples.addLast(sample)
        // The newest sample is never evicted; at 30 samples per second about 37 stay.
        while (samples.size > 1 && sample.timestampNanos - samples.first().timestampNanos > 1_200_000_000L) {
            samples.removeFirst()
        }
        val duration = (sample.timestampNanos - samples.first().timestampNanos) / 1_000_000_000.0
        if (samples.size < 10 || duration < 0.65) return null
        // Least-squares line fit of position over time; the slope is the velocity.
        val t0 = samples.first().timestampNanos
        val seconds = samples.map { (it.timestampNanos - t0) / 1_000_000_000.0 }
        val meanT = seconds.average()
        val meanP = samples.map { it.position }.reduce { acc, p -> acc + p } * (1.0 / samples.size)
        val variance = seconds.sumOf { (it - meanT).pow(2) }
        // Guards the division below when the timestamps barely differ.
        if (variance < 1.0e-8) return null
        // Per axis, slope = Σ(p−meanP)(t−meanT) / Σ(t−meanT)².
        val velocity = samples
            .zip(seconds)
            .map { (sample, t) -> (sample.position - meanP) * (t - meanT) }
            .reduce { acc, v -> acc + v } * (1.0 / variance)
        val residual = samples.zip(seconds).sumOf { (sample, t) ->
            (sample.position - (meanP + velocity * (t - meanT))).length().pow(2)
        }
        val rms = sqrt(residual / samples.size)
        val rawSpeed = velocity.length()
        // A fit whose RMS scatter exceeds 0.18 clears the window.
        if (!rawSpeed.isFinite() || rawSpeed > 35.0 || rms > 0.18) {
            reset()
            return null
        }
        // Below 0.18 the speed snaps to zero; speed 2.0 over 0.8 s gives distance 1.6.
        val speed = if (rawSpeed < 0.18) 0.0 else rawSpeed
        return WorldEstimate(speed, duration, speed * duration, samples.size)
    }
}
