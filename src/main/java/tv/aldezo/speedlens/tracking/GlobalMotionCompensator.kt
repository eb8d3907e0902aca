/*
 * Finds the integer shift that best aligns two one-byte-per-pixel, row-major frames by trying
 * every shift within a radius and keeping the lowest mean absolute difference. Tiny frames or a
 * non-positive radius fall back to zero shift with a plain index-wise difference.
 */
package tv.aldezo.speedlens.tracking

import kotlin.math.abs

object GlobalMotionCompensator {
    fun estimate(
        previous: ByteArray,
        current: ByteArray,
        width: Int,
        height: Int,
        radius: Int,
    ): GlobalMotionShift {
        if (width <= 2 || height <= 2 || radius <= 0) {
            return GlobalMotionShift(0, 0, meanError(previous, current))
        }

        // Exhaustive search for the shift that best aligns the two frames.
        val safeRadius = radius.coerceAtMost((width - 1) / 2).coerceAtMost((height - 1) / 2)
        var best = GlobalMotionShift(0, 0, Double.MAX_VALUE)
        for (dy in -safeRadius..safeRadius) {
            for (dx in -safeRadius..safeRadius) {
                val error = shiftedMeanError(previous, current, width, height, dx, dy)
                // Strict comparison keeps the earliest shift on ties, scanning from (-r, -r), so
                // zero shift is not favoured.
                if (error < best.meanError) {
                    best = GlobalMotionShift(dx, dy, error)
                }
            }
        }
        return best
    }

    private fun shiftedMeanError(
        previous: ByteArray,
        current: ByteArray,
        width: Int,
        height: Int,
        dx: Int,
        dy: Int,
    ): Double {
        // Sample every other pixel on large frames.
        val step = if (width * height > 10_000) 2 else 1
        var sum = 0L
        var count = 0
        for (y in 0 until height step step) {
            val sourceY = y + dy
            // Only the overlap of the shifted frames counts, so larger shifts average over fewer
            // pixels.
            if (sourceY !in 0 until height) continue
            for (x in 0 until width step step) {
                val sourceX = x + dx
                if (sourceX !in 0 until width) continue
                // Masking with 0xff reads bytes as 0–255 instead of signed values.
                sum += abs((current[y * width + x].toInt() and 0xff) - (previous[sourceY * width + sourceX].toInt() and 0xff)).toLong()
                count++
            }
        }
        return if (count == 0) Double.MAX_VALUE else sum.toDouble() / count
    }

    private fun meanError(previous: ByteArray, current: ByteArray): Double {
        // Compares only up to the shorter array; empty input reports the worst possible error.
        val length = minOf(previous.size, current.size)
        if (length == 0) return Double.MAX_VALUE
        var sum = 0L
        for (index in 0 until length) {
            sum += abs((current[index].toInt() and 0xff) - (previous[index].toInt() and 0xff)).toLong()
        }
        return sum.toDouble() / length
    }
}
