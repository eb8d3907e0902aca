package tv.aldezo.speedlens.tracking.handheld

/**
 * A position in image pixels; x grows to the right and y downward.
 */
data class ImagePoint(
    val x: Double,
    val y: Double,
)
