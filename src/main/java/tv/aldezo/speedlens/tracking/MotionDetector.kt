/*
 * Finds the main moving region in successive luminance frames and reports its position, strength
 * and camera shake. Each call samples one pixel per sampleStep block, compares it with the
 * previous frame's grid shifted by the estimated global camera motion, and marks cells whose
 * difference reaches threshold. Marked cells are grouped into 4-connected components, and the
 * largest by cell count becomes the reported point. The previous grid, previous timestamp and a
 * window of frame intervals persist between calls, so frames must be passed in time order. The
 * first call only seeds that state and yields no point.
 */
package tv.aldezo.speedlens.tracking

import java.nio.ByteBuffer
import kotlin.math.hypot
import kotlin.math.max

class MotionDetector(
    private val sampleStep: Int = 8,
    private val threshold: Int = 28,
    private val stabilizationSearchRadius: Int = 4,
    private val minimumComponentCells: Int = 5,
) {
    /**
     * Downsampled grid of the last analyzed frame. It is null until the first call and is replaced
     * on every call.
     */
    private var previousSamples: ByteArray? = null
    private var previousTimestampNanos: Long? = null
    /**
     * Rolling window of at most 20 positive frame intervals, in nanoseconds. It feeds both the FPS
     * estimate and stableIntervals.
     */
    private val frameIntervals = ArrayDeque<Long>()

    fun analyze(
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        timestampNanos: Long,
    ): TrackingResult {
        // Integer division drops partial edge blocks, and max(1, ...) keeps at least one cell. For
        // example, 1920x1080 with step 8 gives a 240x135 grid of 32400 cells.
        val sampleWidth = max(1, width / sampleStep)
        val sampleHeight = max(1, height / sampleStep)
        val samples = ByteArray(sampleWidth * sampleHeight)

        var outputIndex = 0
        for (sampleY in 0 until sampleHeight) {
            val sourceY = sampleY * sampleStep
            for (sampleX in 0 until sampleWidth) {
                val sourceX = sampleX * sampleStep
                // Reads the top-left byte of each block with absolute indexing through rowStride
                // and pixelStride, so the buffer's position is left unchanged.
                val luminance = buffer.get(sourceY * rowStride + sourceX * pixelStride)
                samples[outputIndex++] = luminance
            }
        }

        // The new grid and timestamp are stored before the first-frame early return, so that frame
        // still becomes the baseline for the next call.
        val previous = previousSamples
        val previousTimestamp = previousTimestampNanos
        previousSamples = samples
        previousTimestampNanos = timestampNanos

        // FPS comes from the window average: intervals of 33_333_333 ns give about 30.0. A zero or
        // negative interval is not recorded and makes fps null for this frame.
        val observedFps = previousTimestamp?.let { previousNanos ->
            val interval = timestampNanos - previousNanos
            if (interval > 0L) {
                frameIntervals.addLast(interval)
                while (frameIntervals.size > 20) frameIntervals.removeFirst()
                1_000_000_000.0 / frameIntervals.average()
            } else {
                null
            }
        }

        // With no previous grid there is nothing to compare against, so no point is reported and
        // timing counts as stable.
        if (previous == null) {
            return TrackingResult(
                point = null,
                fps = observedFps,
                frameTimestampNanos = timestampNanos,
                multipleRegionsLikely = false,
                stableFrameTiming = true,
            )
        }

        val globalMotion = GlobalMotionCompensator.estimate(
            previous = previous,
            current = samples,
            width = sampleWidth,
            height = sampleHeight,
            radius = stabilizationSearchRadius,
        )
        // Uses this frame's single interval rather than the window average, and is null when the
        // interval is not positive.
        val elapsedSeconds = previousTimestamp?.let { previousNanos ->
            val interval = timestampNanos - previousNanos
            interval.takeIf { it > 0L }?.div(1_000_000_000.0)
        }
        // Converts the shift from grid cells to a fraction of the frame: xSamples 3 on a 240-wide
        // grid gives 0.0125.
        val cameraMotionX = globalMotion.xSamples.toFloat() / sampleWidth.toFloat()
        val cameraMotionY = globalMotion.ySamples.toFloat() / sampleHeight.toFloat()
        // The combined shift fraction is divided by elapsed seconds: 0.0125 over 1/30 s gives
        // 0.375 per second. The speed is 0 when no valid interval exists.
        val cameraSpeed = elapsedSeconds
            ?.takeIf { it > 0.0 }
            ?.let { seconds -> (hypot(cameraMotionX.toDouble(), cameraMotionY.toDouble()) / seconds).toFloat() }
            ?: 0f

        var activeCells = 0
        val motionMask = BooleanArray(samples.size)
        val diffValues = IntArray(samples.size)

        // Compare each cell with its camera-motion-compensated counterpart in the previous frame.
        for (sampleY in 0 until sampleHeight) {
            // A cell's counterpart is the current position plus the global offset. Cells whose
            // counterpart falls off the grid are skipped and stay unmarked.
            val previousY = sampleY + globalMotion.ySamples
            if (previousY !in 0 until sampleHeight) continue
            val row = sampleY * sampleWidth
            val previousRow = previousY * sampleWidth
            for (sampleX in 0 until sampleWidth) {
                val previousX = sampleX + globalMotion.xSamples
                if (previousX !in 0 until sampleWidth) continue

                // Masking with 0xFF reads the bytes as unsigned 0..255, so bright values above 127
                // do not turn negative.
                val difference = kotlin.math.abs(
                    (samples[row + sampleX].toInt() and 0xFF) -
                        (previous[previousRow + previousX].toInt() and 0xFF),
                )
                if (difference >= threshold) {
                    motionMask[row + sampleX] = true
                    diffValues[row + sampleX] = difference
                    activeCells += 1
                }
            }
        }

        // Components come back sorted by cell count, so best is the largest by area, not by summed
        // difference.
        val components = findMotionComponents(motionMask, diffValues, sampleWidth, sampleHeight)
        val best = components.firstOrNull()
        // The centroid is the difference-weighted mean cell position divided by the grid size.
        // Magnitude is the mean difference over 255: 10 cells with weight 600 give 60/255, about
        // 0.235.
        val point = best?.let { component ->
            MotionPoint(
                xFraction = (component.weightedX / component.weight / sampleWidth).toFloat().coerceIn(0f, 1f),
                yFraction = (component.weightedY / component.weight / sampleHeight).toFloat().coerceIn(0f, 1f),
                timestampNanos = timestampNanos,
                magnitude = (component.weight / component.cellCount / 255.0).toFloat().coerceIn(0f, 1f),
                movingPixelRatio = component.cellCount.toFloat() / samples.size,
            )
        }
        val secondComponent = components.getOrNull(1)
        // Multiple regions are flagged when the runner-up's weight exceeds 35% of best's, or
        // active cells exceed 2.2 times best's count. The active count includes cells in dropped
        // small components, so 230 active cells against a 100-cell best gives true.
        val multipleRegions =
            best != null &&
                (
                    (secondComponent?.weight ?: 0.0) > best.weight * 0.35 ||
                        activeCells > best.cellCount * 2.2
                )

        // Timing counts as stable while the interval window is empty.
        return TrackingResult(
            point = point,
            fps = observedFps,
            frameTimestampNanos = timestampNanos,
            multipleRegionsLikely = multipleRegions,
            stableFrameTiming = frameIntervals.isEmpty() || stableIntervals(),
            stabilizationOffsetXFraction = cameraMotionX,
            stabilizationOffsetYFraction = cameraMotionY,
            cameraMotionFractionPerSecond = cameraSpeed,
        )
    }

    /**
     * Scans the mask in row-major order, and each unvisited marked cell seeds one flood.
     * Components below minimumComponentCells are dropped, but their cells stay visited and are not
     * rescanned.
     */
    private fun findMotionComponents(
        motionMask: BooleanArray,
        diffValues: IntArray,
        width: Int,
        height: Int,
    ): List<MotionComponent> {
        val visited = BooleanArray(motionMask.size)
        // Since visited is shared, each cell enters the queue at most once in total. The
        // grid-sized queue can therefore be reused from index 0 by every flood.
        val queue = IntArray(motionMask.size)
        val components = ArrayList<MotionComponent>()
        for (index in motionMask.indices) {
            if (motionMask[index] && !visited[index]) {
                val component = floodComponent(index, motionMask, diffValues, visited, queue, width, height)
                if (component.cellCount >= minimumComponentCells && component.weight > 0.0) {
                    components.add(component)
                }
            }
        }
        // The sort is stable, so components with equal cell counts keep their scan order.
        return components.sortedByDescending { it.cellCount }
    }

    // Breadth-first fill over 4-connected motion cells, accumulating difference-weighted position.
    private fun floodComponent(
        startIndex: Int,
        motionMask: BooleanArray,
        diffValues: IntArray,
        visited: BooleanArray,
        queue: IntArray,
        width: Int,
        height: Int,
    ): MotionComponent {
        var readIndex = 0
        queue[0] = startIndex
        visited[startIndex] = true
        var componentCells = 0
        var componentWeight = 0.0
        var componentX = 0.0
        var componentY = 0.0
        var writeIndex = 1

        // readIndex and writeIndex are the queue head and tail, and the loop ends once every
        // enqueued cell has been processed.
        while (readIndex < writeIndex) {
            val cell = queue[readIndex]
            val cellX = cell % width
            val cellY = cell / width
            val cellDifference = diffValues[cell].toDouble()
            componentCells += 1
            componentWeight += cellDifference
            readIndex += 1
            componentX += cellX * cellDifference
            componentY += cellY * cellDifference

            // The edge checks stop wrapping: cell - 1 at column 0 would otherwise be the previous
            // row's last cell.
            if (cellX > 0) writeIndex = enqueue(cell - 1, motionMask, visited, queue, writeIndex)
            if (cellX < width - 1) writeIndex = enqueue(cell + 1, motionMask, visited, queue, writeIndex)
            if (cellY > 0) writeIndex = enqueue(cell - width, motionMask, visited, queue, writeIndex)
            if (cellY < height - 1) writeIndex = enqueue(cell + width, motionMask, visited, queue, writeIndex)
        }

        return MotionComponent(
            cellCount = componentCells,
            weight = componentWeight,
            weightedX = componentX,
            weightedY = componentY,
        )
    }

    /**
     * Marks a cell visited when it is queued, so a cell reachable from two neighbours is added
     * only once. Returns the advanced tail, or the old tail if nothing was added.
     */
    private fun enqueue(
        index: Int,
        motionMask: BooleanArray,
        visited: BooleanArray,
        queue: IntArray,
        tail: Int,
    ): Int {
        var newTail = tail
        if (motionMask[index] && !visited[index]) {
            visited[index] = true
            queue[newTail] = index
            newTail += 1
        }
        return newTail
    }

    private fun stableIntervals(): Boolean {
        // Fewer than 5 intervals are treated as stable.
        if (frameIntervals.size < 5) return true
        val average = frameIntervals.average()
        val worst = frameIntervals.maxOf { kotlin.math.abs(it - average) }
        // The worst absolute deviation from the mean must stay under 35% of the mean. With 19
        // intervals of 33.3 ms and one of 50 ms, the mean is 34.1 ms and the ratio is about 0.46,
        // so the result is false.
        return worst / average < 0.35
    }
}
