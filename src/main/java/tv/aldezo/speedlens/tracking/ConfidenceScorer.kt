/*
 * Grades a ConfidenceInput by ordered checks: any failed basic requirement gives Low before any
 * doubtful motion reading can give Medium.
 */
package tv.aldezo.speedlens.tracking

object ConfidenceScorer {
    fun score(input: ConfidenceInput): Confidence {
        val elapsed = input.elapsedSeconds ?: return Confidence.Low
        if (elapsed <= 0.0 || input.crossingCount < 2) return Confidence.Low
        if (input.fps == null || input.fps < 20.0 || !input.stableFrameTiming) return Confidence.Low
        if (
            input.multipleRegionsLikely ||
            input.movingPixelRatio < 0.002f ||
            input.movingPixelRatio > 0.35f
        ) {
            return Confidence.Medium
        }
        // Example: fps 60 and elapsed 0.05 s pass every earlier check but end here as Medium.
        if (input.fps < 45.0 || elapsed < 0.08) return Confidence.Medium
        return Confidence.High
    }
}
