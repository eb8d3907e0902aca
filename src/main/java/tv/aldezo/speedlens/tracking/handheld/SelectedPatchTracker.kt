/*
 * Follows a small textured patch from frame to frame by normalised correlation. select samples a
 * grid around the chosen point and stores it as a zero-mean, unit-length template. update scores a
 * coarse grid of positions and three scales around the prediction or last centre, then refines the
 * best by single pixels. A match is accepted only if its score, its margin over distant rivals and
 * its distance from the seed all pass. Any rejection or frame-size change drops the lock, so
 * select must run again before update returns matches.
 */
package tv.aldezo.speedlens.tracking.handheld

import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Tracks the user-selected small photometric patch.
 *
 * Every frame is matched by normalised correlation against the template
 * captured at selection time, searching around the predicted or last centre
 * over a small range of scales.
 */
class SelectedPatchTracker {
    private var template: DoubleArray? = null
    private var centre: ImagePoint? = null
    private var scale: Double = 1.0
    private var frameWidth: Int = 0
    private var frameHeight: Int = 0
    private val radius = 10
    /**
     * Each axis runs -10, -7, … 8, because step 3 stops before 10, giving 49 sample points that
     * every patch call reuses.
     */
    private val offsets = buildList {
        for (y in -radius..radius step 3) {
            for (x in -radius..radius step 3) add(x to y)
        }
    }

    val locked: Boolean get() = template != null

    fun reset() {
        template = null
        centre = null
        scale = 1.0
    }

    fun select(frame: GrayFrame, point: ImagePoint): Boolean {
        // Clearing first means a failed selection leaves the tracker unlocked.
        reset()
        val raw = patch(frame, point, 1.0) ?: return false
        val normalized = normalize(raw) ?: return false
        template = normalized
        centre = point
        frameWidth = frame.width
        frameHeight = frame.height
        return true
    }

    fun update(frame: GrayFrame, predicted: ImagePoint? = null): PatchMatch? {
        data class Candidate(val point: ImagePoint, val scale: Double, val score: Double)

        val current = template ?: return null
        // Frame size is recorded only by select, so a different size drops the lock.
        if (frame.width != frameWidth || frame.height != frameHeight) {
            reset()
            return null
        }

        val seed = predicted ?: centre ?: return null
        val candidates = mutableListOf<Candidate>()
        // This is 21 × 21 positions, 3 px apart within ±30 px, each tried at three scales, for up
        // to 1323 candidates.
        for (deltaY in -30..30 step 3) {
            for (deltaX in -30..30 step 3) {
                val candidate = ImagePoint(seed.x + deltaX, seed.y + deltaY)
                for (scaleFactor in listOf(0.96, 1.0, 1.04)) {
                    // Scale compounds from the last accepted match, and the clamp keeps repeated
                    // 4% steps between 0.65 and 1.80.
                    val candidateScale = (scale * scaleFactor).coerceIn(0.65, 1.80)
                    val samples = patch(frame, candidate, candidateScale) ?: continue
                    val normalized = normalize(samples) ?: continue
                    // Both vectors are zero-mean with unit length, so this dot product is a
                    // correlation between -1 and 1.
                    val score = normalized.indices.sumOf { index -> normalized[index] * current[index] }
                    candidates += Candidate(candidate, candidateScale, score)
                }
            }
        }

        val coarse = candidates.maxByOrNull { it.score } ?: run {
            reset()
            return null
        }
        var best = coarse

        // Local finer search around the best coarse location.
        for (deltaY in -2..2) {
            for (deltaX in -2..2) {
                val candidate = ImagePoint(coarse.point.x + deltaX, coarse.point.y + deltaY)
                val samples = patch(frame, candidate, coarse.scale) ?: continue
                val normalized = normalize(samples) ?: continue
                val score = normalized.indices.sumOf { index -> normalized[index] * current[index] }
                if (score > best.score) best = Candidate(candidate, coarse.scale, score)
            }
        }

        // This takes the strongest coarse candidate more than 14 px (radius × 1.4) away. When none
        // exists it is -1.0, so the margin test then passes on score alone.
        val secondBest = candidates
            .filter { candidate ->
                hypot(candidate.point.x - best.point.x, candidate.point.y - best.point.y) > radius * 1.4
            }
            .maxOfOrNull { it.score } ?: -1.0
        val distanceFromSeed = hypot(best.point.x - seed.x, best.point.y - seed.y)
        // For example, a best score of 0.90 with a rival at 0.85 fails the 0.08 margin, and grid
        // corners up to about 42 px from the seed fail the 30 px limit.
        val accepted = best.score >= 0.84 &&
            best.score - secondBest >= 0.08 &&
            distanceFromSeed <= 30.0
        if (!accepted) {
            reset()
            return null
        }

        centre = best.point
        scale = best.scale
        return PatchMatch(best.point, best.score)
    }

    private fun patch(frame: GrayFrame, point: ImagePoint, patchScale: Double): DoubleArray? {
        // At scale 1.0 this is 11, so the centre must lie at least 11 px inside each edge, which
        // keeps every rounded sample inside the frame.
        val windowRadius = ceil(radius * patchScale).toInt() + 1
        if (
            point.x < windowRadius || point.y < windowRadius ||
            point.x >= frame.width - windowRadius || point.y >= frame.height - windowRadius
        ) return null

        return offsets.map { (dx, dy) ->
            frame.value(
                x = (point.x + dx * patchScale).roundToInt(),
                y = (point.y + dy * patchScale).roundToInt(),
            )
        }.toDoubleArray()
    }

    private fun normalize(values: DoubleArray): DoubleArray? {
        val mean = values.average()
        val variance = values.fold(0.0) { accumulator, value -> accumulator + (value - mean).pow(2) }
        val deviation = sqrt(variance)

        // Reject a target window with negligible contrast rather than amplifying
        // camera noise into a meaningless high-scoring correlation.
        if (deviation / sqrt(values.size.toDouble()) < 12.0) return null
        // Dividing by the root of the summed squares, not by n, yields a unit-length vector, which
        // keeps scores within ±1.
        return values.map { (it - mean) / deviation }.toDoubleArray()
    }
}
