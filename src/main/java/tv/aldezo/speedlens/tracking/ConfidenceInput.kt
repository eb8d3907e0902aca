/*
 * Per-measurement facts read by ConfidenceScorer; a null elapsed time or frame rate always yields
 * Low.
 */
package tv.aldezo.speedlens.tracking

data class ConfidenceInput(
    val elapsedSeconds: Double?,
    val fps: Double?,
    val movingPixelRatio: Float,
    val multipleRegionsLikely: Boolean,
    val stableFrameTiming: Boolean,
    val crossingCount: Int,
)
