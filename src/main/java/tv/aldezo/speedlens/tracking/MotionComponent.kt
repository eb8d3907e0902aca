/*
 * Carries a cell count, a weight and two weighted coordinates, visible only within this module.
 */
package tv.aldezo.speedlens.tracking

internal data class MotionComponent(
    val cellCount: Int,
    val weight: Double,
    val weightedX: Double,
    val weightedY: Double,
)
