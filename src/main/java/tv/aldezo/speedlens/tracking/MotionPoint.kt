/*
 * Records a position as x/y fractions with a nanosecond timestamp, a magnitude and a moving-pixel
 * ratio.
 */
package tv.aldezo.speedlens.tracking

data class MotionPoint(
    val xFraction: Float,
    val yFraction: Float,
    val timestampNanos: Long,
    val magnitude: Float,
    val movingPixelRatio: Float,
)
