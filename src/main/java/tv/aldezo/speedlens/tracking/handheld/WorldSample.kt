/*
 * One 3D position stamped in nanoseconds, carrying a quality score.
 */
package tv.aldezo.speedlens.tracking.handheld

data class WorldSample(
    val timestampNanos: Long,
    val position: Vec3,
    val quality: Double,
)
