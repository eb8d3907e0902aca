/*
 * Pairs a matched image point with a numeric quality score.
 */
package tv.aldezo.speedlens.tracking.handheld

data class PatchMatch(
    val point: ImagePoint,
    val quality: Double,
)
