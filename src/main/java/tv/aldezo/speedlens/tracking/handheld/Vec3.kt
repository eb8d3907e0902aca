/*
 * Immutable 3D vector whose arithmetic always returns new instances.
 */
package tv.aldezo.speedlens.tracking.handheld

import kotlin.math.sqrt

data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(v: Vec3) = Vec3(x + v.x, y + v.y, z + v.z)
    operator fun minus(v: Vec3) = Vec3(x - v.x, y - v.y, z - v.z)
    operator fun times(s: Double) = Vec3(x * s, y * s, z * s)
    fun dot(v: Vec3): Double = x * v.x + y * v.y + z * v.z
    fun length(): Double = sqrt(dot(this))
    /**
     * Yields null for zero, near-zero (≤ 1e-9) or non-finite lengths instead of dividing by them.
     */
    fun normalized(): Vec3? = length().takeIf { it.isFinite() && it > 1e-9 }?.let { this * (1.0 / it) }
    fun finite(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()
}
