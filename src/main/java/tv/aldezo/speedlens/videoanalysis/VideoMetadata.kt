/*
 * Describes a video's duration, optional capture frame rate and optional dimensions.
 */
package tv.aldezo.speedlens.videoanalysis

data class VideoMetadata(
    val durationMillis: Long,
    val estimatedFps: Double?,
    val width: Int?,
    val height: Int?,
)
