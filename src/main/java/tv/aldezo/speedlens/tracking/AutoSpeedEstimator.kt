/*
 * Turns per-frame tracking results into speed estimates by keeping a short window of target
 * positions, measured as fractions of the frame. For each frame, update filters the raw point
 * through a position lock, appends it to the window and trims the window. It then converts the
 * displacement between the first and last points into metres using the scene-width hint, and
 * smooths that speed against the previous one. Confidence and a status message come from frame
 * rate, timing stability, camera motion and device stability. The last estimate that had a speed
 * is replayed at reduced confidence while it is fresh; once it goes stale, the window and lock are
 * cleared, and reset clears everything.
 */
package tv.aldezo.speedlens.tracking

import kotlin.math.hypot
import tv.aldezo.speedlens.measurement.SpeedCalculator
import tv.aldezo.speedlens.measurement.SpeedResult

/**
 * Defaults: a window of 0.32 to 1.25 s, a hold of 1.8 s, and a minimum displacement of 0.018 in
 * frame-fraction units.
 */
class AutoSpeedEstimator(
    private val maxWindowNanos: Long = 1_250_000_000L,
    private val minimumWindowNanos: Long = 320_000_000L,
    private val holdDurationNanos: Long = 1_800_000_000L,
    private val minimumMovementFraction: Double = 0.018
) {
    /**
     * Accepted target points, oldest first; trim keeps the 12 newest and drops points older than
     * maxWindowNanos, but always keeps at least two.
     */
    private val points = ArrayDeque<MotionPoint>()
    /**
     * Last smoothed speed in m/s, used as the base for the next blend; it stays null until a speed
     * is first computed.
     */
    private var smoothedMetersPerSecond: Double? = null
    /**
     * Smoothed lock position that new points are compared against; it stores blended coordinates,
     * not the raw point.
     */
    private var lockedPoint: MotionPoint? = null
    /**
     * Last estimate that carried a speed, together with the timestamp of its newest point;
     * heldEstimateIfFresh replays it or clears both fields.
     */
    private var heldEstimate: AutoSpeedEstimate? = null
    private var heldTimestampNanos: Long? = null

    fun reset() {
        points.clear()
        smoothedMetersPerSecond = null
        lockedPoint = null
        heldEstimate = null
        heldTimestampNanos = null
    }

    fun update(
        tracking: TrackingResult,
        sceneWidthMeters: Double?,
        stability: DeviceStability = DeviceStability.Unknown
    ): AutoSpeedEstimate {
        val rawPoint = tracking.point
        // A missing point, or one with under 0.1% moving pixels, counts as no target, and the
        // window is left untouched.
        if (rawPoint == null || rawPoint.movingPixelRatio < 0.001f) {
            return heldOrEmpty(tracking, sceneWidthMeters, "Looking for a moving target.")
        }

        // A null here means the lock rejected the point as likely background, so the point is
        // never added to the window.
        val point = targetLockedPoint(rawPoint, tracking)
            ?: return heldOrEmpty(
                tracking,
                sceneWidthMeters,
                "Ignoring background motion - keep the car isolated."
            )

        points.addLast(point)
        // Trimming runs after the point is added, so ages are measured against the newest
        // timestamp.
        trim(point.timestampNanos)

        val first = points.firstOrNull() ?: return waitingEstimate(tracking, sceneWidthMeters, stability)
        val last = points.lastOrNull() ?: return waitingEstimate(tracking, sceneWidthMeters, stability)
        // At least three points are needed before any displacement is measured.
        if (points.size < 3) return waitingEstimate(tracking, sceneWidthMeters, stability)

        val elapsedSeconds = (last.timestampNanos - first.timestampNanos) / 1_000_000_000.0
        // The span from the oldest to the newest point must reach minimumWindowNanos (0.32 s by
        // default); identical timestamps also wait.
        if (elapsedSeconds <= 0.0 || last.timestampNanos - first.timestampNanos < minimumWindowNanos) {
            return waitingEstimate(tracking, sceneWidthMeters, stability)
        }

        // Only the window's two endpoints are used; for example, dx 0.06 and dy 0.08 give a
        // movement of 0.1, which over 0.5 s is an image speed of 0.2 per second.
        val dx = last.xFraction - first.xFraction
        val dy = last.yFraction - first.yFraction
        val movementFraction = hypot(dx.toDouble(), dy.toDouble())
        val imageSpeed = movementFraction / elapsedSeconds
        val direction = directionFromDelta(dx, dy)
        // A missing, zero or negative scale is treated as having no scale at all.
        val usableScale = sceneWidthMeters?.takeIf { it > 0.0 }

        // Metres come only with both a scale and enough movement; for example, a 20 m scene width
        // and a movement of 0.1 give 2.0 m, which is passed with 0.5 s to SpeedCalculator.
        val rawMetersPerSecond = usableScale
            ?.takeIf { movementFraction >= minimumMovementFraction }
            ?.let { scale ->
                val metersMoved = scale * movementFraction
                SpeedCalculator.calculate(metersMoved, elapsedSeconds)
            }
        // Smoothing reads and updates smoothedMetersPerSecond, so every computed speed affects the
        // next one.
        val speed = rawMetersPerSecond?.let { smoothSpeed(it) }
        val confidence = score(speed, tracking, point, stability, elapsedSeconds, movementFraction)
        val status = statusFor(speed, confidence, tracking, stability, movementFraction, usableScale)

        val estimate = AutoSpeedEstimate(
            speed = speed,
            confidence = confidence,
            status = status,
            direction = direction,
            elapsedSeconds = elapsedSeconds,
            fps = tracking.fps,
            scaleMeters = usableScale,
            targetLocked = speed != null,
            imageSpeedFractionPerSecond = imageSpeed,
            cameraMotionFractionPerSecond = tracking.cameraMotionFractionPerSecond
        )

        // Only estimates with a speed become the held estimate, stamped with the newest point's
        // time; later frames measure its age against their own frame timestamp.
        if (speed != null) {
            heldEstimate = estimate
            heldTimestampNanos = last.timestampNanos
        }

        return estimate
    }

    private fun trim(currentTimestampNanos: Long) {
        // The count cap applies first, then the age limit; because two points are always kept, a
        // stale pair can span more than maxWindowNanos.
        while (points.size > 12) {
            points.removeFirst()
        }
        while (
            points.size > 2 &&
            currentTimestampNanos - points.first().timestampNanos > maxWindowNanos
        ) {
            points.removeFirst()
        }
    }

    private fun waitingEstimate(
        tracking: TrackingResult,
        sceneWidthMeters: Double?,
        stability: DeviceStability
    ): AutoSpeedEstimate {
        // A fresh held speed wins over the waiting estimate, with its confidence capped at Medium.
        heldEstimateIfFresh(tracking)?.let { held ->
            return held.copy(
                confidence = held.confidence.heldConfidence(),
                status = "Holding last speed while tracking settles.",
                fps = tracking.fps ?: held.fps,
                targetLocked = false,
                speedHeld = true,
                cameraMotionFractionPerSecond = tracking.cameraMotionFractionPerSecond
            )
        }

        // Without a fresh held estimate, the result has Low confidence and shows the stability
        // label when the level is Warning or TooMuch.
        return AutoSpeedEstimate(
            speed = null,
            confidence = Confidence.Low,
            status = if (stability.level == StabilityLevel.Warning ||
                stability.level == StabilityLevel.TooMuch
            ) {
                stability.level.label
            } else {
                "Tracking motion..."
            },
            direction = AutoDirection.Mixed,
            elapsedSeconds = null,
            fps = tracking.fps,
            scaleMeters = sceneWidthMeters?.takeIf { it > 0.0 },
            targetLocked = false,
            imageSpeedFractionPerSecond = 0.0,
            cameraMotionFractionPerSecond = tracking.cameraMotionFractionPerSecond
        )
    }

    /**
     * Checks run in order and the first match wins: any Low condition, then any Medium condition,
     * otherwise High. For example, 60 fps with stable timing, camera motion 0.2, one region, a
     * moving ratio of 0.05 and a movement of 0.06 give High; the same at 30 fps gives Medium.
     */
    private fun score(
        speed: SpeedResult?,
        tracking: TrackingResult,
        point: MotionPoint,
        stability: DeviceStability,
        elapsedSeconds: Double,
        movementFraction: Double
    ): Confidence {
        if (speed == null) return Confidence.Low
        if (
            stability.level == StabilityLevel.TooMuch &&
            tracking.cameraMotionFractionPerSecond > 0.95f
        ) return Confidence.Low
        if (tracking.cameraMotionFractionPerSecond > 0.95f) return Confidence.Low
        if (elapsedSeconds < 0.22 || movementFraction < minimumMovementFraction) return Confidence.Low

        val fps = tracking.fps
        // A missing frame rate, a rate under 20 fps or unstable frame timing all cap confidence at
        // Low.
        if (fps == null || fps < 20.0 || !tracking.stableFrameTiming) return Confidence.Low

        val heavyCameraMotion = tracking.cameraMotionFractionPerSecond > 0.35f
        if (heavyCameraMotion) return Confidence.Medium

        val noisyRegions = tracking.multipleRegionsLikely ||
            stability.level == StabilityLevel.Warning ||
            stability.level == StabilityLevel.TooMuch
        if (noisyRegions) return Confidence.Medium

        // A moving area below 0.2% or above 35% of the pixels is judged too small or too large for
        // High.
        if (point.movingPixelRatio < 0.002f || point.movingPixelRatio > 0.35f) return Confidence.Medium
        if (fps < 45.0 || movementFraction < 0.045) return Confidence.Medium
        return Confidence.High
    }

    /**
     * The first matching branch wins, so camera-motion and stability messages outrank the scale
     * and movement hints; a missing scale with camera motion 0.5 still shows the stabilizer
     * message.
     */
    private fun statusFor(
        speed: SpeedResult?,
        confidence: Confidence,
        tracking: TrackingResult,
        stability: DeviceStability,
        movementFraction: Double,
        usableScale: Double?
    ): String =
        when {
            stability.level == StabilityLevel.TooMuch &&
                tracking.cameraMotionFractionPerSecond > 0.95f ->
                "Hold camera steadier - too much motion to compensate."
            tracking.cameraMotionFractionPerSecond > 0.95f ->
                "Software stabilizer is compensating heavy hand motion."
            stability.level == StabilityLevel.TooMuch ->
                "Stabilizer active - sensor motion reduced confidence."
            tracking.cameraMotionFractionPerSecond > 0.35f ->
                "Stabilizer active - confidence reduced by camera motion."
            usableScale == null ->
                "Enter a scene-width scale hint for speed."
            movementFraction < minimumMovementFraction ->
                "Need more target movement in frame."
            tracking.multipleRegionsLikely ->
                "Multiple moving objects - isolate one target."
            tracking.fps == null || !tracking.stableFrameTiming ->
                "Camera timing unstable - estimate reduced."
            speed == null ->
                "Tracking motion..."
            confidence == Confidence.High ->
                "Auto speed estimate locked."
            confidence == Confidence.Medium ->
                "Auto estimate active - confidence reduced."
            else ->
                "Auto estimate is uncertain."
        }

    private fun targetLockedPoint(
        point: MotionPoint,
        tracking: TrackingResult
    ): MotionPoint? {
        val currentLock = lockedPoint
        if (currentLock == null) {
            // The first lock is refused only when several regions move and the point covers under
            // 0.4% moving pixels.
            if (tracking.multipleRegionsLikely && point.movingPixelRatio < 0.004f) return null
            lockedPoint = point
            return point
        }

        val jump = hypot(
            (point.xFraction - currentLock.xFraction).toDouble(),
            (point.yFraction - currentLock.yFraction).toDouble()
        )
        // With several moving regions, a point more than 0.30 of the frame away from the lock is
        // rejected as another object.
        if (tracking.multipleRegionsLikely && jump > 0.30) return null

        // Move the lock toward the new point, more slowly under heavy camera motion.
        val blend = if (tracking.cameraMotionFractionPerSecond > 0.35f) 0.28f else 0.40f
        // The lock moves 40% of the way toward the point (28% under heavy camera motion); for
        // example, a lock x of 0.50 and a point x of 0.60 give 0.54.
        val smoothed = point.copy(
            xFraction = (currentLock.xFraction * (1.0 - blend) + point.xFraction * blend).toFloat().coerceIn(0f, 1f),
            yFraction = (currentLock.yFraction * (1.0 - blend) + point.yFraction * blend).toFloat().coerceIn(0f, 1f)
        )
        lockedPoint = smoothed
        // The raw point is returned, so the window holds unsmoothed positions and the lock only
        // gates later points.
        return point
    }

    private fun smoothSpeed(rawSpeed: SpeedResult): SpeedResult {
        val previous = smoothedMetersPerSecond
        val nextMetersPerSecond =
            if (previous == null) {
                rawSpeed.metersPerSecond
            } else if (rawSpeed.metersPerSecond > previous * 3.5 || previous > rawSpeed.metersPerSecond * 3.5) {
                rawSpeed.metersPerSecond
            } else {
                // A 72/28 blend; for example, a previous 10 and a raw 12 give 10.56.
                previous * 0.72 + rawSpeed.metersPerSecond * 0.28
            }

        smoothedMetersPerSecond = nextMetersPerSecond
        return speedFromMetersPerSecond(nextMetersPerSecond)
    }

    private fun heldOrEmpty(
        tracking: TrackingResult,
        sceneWidthMeters: Double?,
        status: String
    ): AutoSpeedEstimate {
        // The given status has "Holding last speed." appended; with nothing fresh held, an empty
        // Low estimate carries the status as is.
        heldEstimateIfFresh(tracking)?.let { held ->
            return held.copy(
                confidence = held.confidence.heldConfidence(),
                status = "$status Holding last speed.",
                fps = tracking.fps ?: held.fps,
                targetLocked = false,
                speedHeld = true,
                cameraMotionFractionPerSecond = tracking.cameraMotionFractionPerSecond
            )
        }

        return AutoSpeedEstimate(
            speed = null,
            confidence = Confidence.Low,
            status = status,
            direction = AutoDirection.Mixed,
            elapsedSeconds = null,
            fps = tracking.fps,
            scaleMeters = sceneWidthMeters?.takeIf { it > 0.0 },
            targetLocked = false,
            imageSpeedFractionPerSecond = 0.0,
            cameraMotionFractionPerSecond = tracking.cameraMotionFractionPerSecond
        )
    }

    private fun heldEstimateIfFresh(tracking: TrackingResult): AutoSpeedEstimate? {
        val timestamp = heldTimestampNanos ?: return null
        // The age is the current frame time minus the held time, so a frame timestamp earlier than
        // the held one also counts as stale.
        val ageNanos = tracking.frameTimestampNanos - timestamp
        // A stale hold clears the hold, the window and the lock so tracking starts over;
        // smoothedMetersPerSecond is kept.
        if (ageNanos !in 0L..holdDurationNanos) {
            heldEstimate = null
            heldTimestampNanos = null
            points.clear()
            lockedPoint = null
            return null
        }
        return heldEstimate
    }

    /**
     * Replayed values never keep High confidence; they are capped at Medium.
     */
    private fun Confidence.heldConfidence(): Confidence =
        when (this) {
            Confidence.High -> Confidence.Medium
            Confidence.Medium -> Confidence.Medium
            Confidence.Low -> Confidence.Low
        }

    /**
     * Fills the constructor with m/s, then m/s times 3.6 (km/h) and m/s times 2.2369 (mph); for
     * example, 10 m/s gives 36 and about 22.37.
     */
    private fun speedFromMetersPerSecond(metersPerSecond: Double) =
        SpeedResult(
            metersPerSecond,
            metersPerSecond * 3.6,
            metersPerSecond * 2.2369362920544
        )

    private fun directionFromDelta(dx: Float, dy: Float): AutoDirection {
        // If both components are under 0.01, the direction is Mixed; otherwise the larger axis
        // wins, ties go to horizontal, and a positive dy maps to Down, so dx -0.05 with dy 0.03
        // gives RightToLeft.
        if (kotlin.math.abs(dx) < 0.01f && kotlin.math.abs(dy) < 0.01f) return AutoDirection.Mixed
        return if (kotlin.math.abs(dx) >= kotlin.math.abs(dy)) {
            if (dx >= 0f) AutoDirection.LeftToRight else AutoDirection.RightToLeft
        } else {
            if (dy >= 0f) AutoDirection.Down else AutoDirection.Up
        }
    }
}
