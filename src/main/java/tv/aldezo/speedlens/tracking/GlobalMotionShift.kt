/*
 * Holds an x/y shift counted in samples with its mean error; the length is computed once, so (3,
 * 4) gives 5.0.
 */
package tv.aldezo.speedlens.tracking

import kotlin.math.hypot

data class GlobalMotionShift(
    val xSamples: Int,
    val ySamples: Int,
    val meanError: Double,
) {
    val magnitudeSamples: Double = hypot(xSamples.toDouble(), ySamples.toDouble())
}
