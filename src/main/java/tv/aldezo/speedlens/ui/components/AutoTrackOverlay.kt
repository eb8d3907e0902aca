/*
 * Draws the auto-tracking overlay across the full canvas: a fading line through the most recent
 * trail points and a marker with a crosshair at the newest point, colored by stability and lock
 * state. Points hold fractional coordinates, which are scaled by the canvas size at draw time.
 */
package tv.aldezo.speedlens.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import tv.aldezo.speedlens.tracking.MotionPoint
import tv.aldezo.speedlens.tracking.StabilityLevel
import tv.aldezo.speedlens.ui.theme.LensCyan
import tv.aldezo.speedlens.ui.theme.LensLime
import tv.aldezo.speedlens.ui.theme.LensOrange
import tv.aldezo.speedlens.ui.theme.LensRed

@Composable
fun AutoTrackOverlay(
    motionTrail: List<MotionPoint>,
    targetLocked: Boolean,
    stabilityLevel: StabilityLevel,
    modifier: Modifier = Modifier
) {
    Canvas(modifier.fillMaxSize()) {
        // Stability warnings override the lime (locked) or cyan (not locked) accent.
        val accent = when (stabilityLevel) {
            StabilityLevel.TooMuch -> LensRed
            StabilityLevel.Warning -> LensOrange
            else -> if (targetLocked) LensLime else LensCyan
        }
        // At most 22 points are kept, giving up to 21 segments; a trail with fewer than two points
        // draws no lines.
        val recentTrail = motionTrail.takeLast(22)
        // Alpha rises with the index from 0.12 on the oldest segment; with 21 segments the newest
        // gets 0.12 + 20/22 × 0.54 ≈ 0.61.
        recentTrail.zipWithNext().forEachIndexed { index, (from, to) ->
            // Older segments fade out along the trail.
            val alpha = 0.12f + (index / 22f) * 0.54f
            drawLine(
                color = accent.copy(alpha = alpha),
                start = Offset(from.xFraction * size.width, from.yFraction * size.height),
                end = Offset(to.xFraction * size.width, to.yFraction * size.height),
                strokeWidth = 5f,
                cap = StrokeCap.Round
            )
        }
        // An empty trail skips the marker; otherwise a faint 46-pixel halo, a solid dot and a
        // 68-pixel-wide white crosshair mark the newest point.
        motionTrail.lastOrNull()?.let { latest ->
            val point = Offset(latest.xFraction * size.width, latest.yFraction * size.height)
            drawCircle(accent.copy(alpha = 0.18f), radius = 46f, center = point)
            drawCircle(accent, radius = 13f, center = point)
            drawLine(Color.White.copy(alpha = 0.7f), Offset(point.x - 34f, point.y), Offset(point.x + 34f, point.y), 2.5f, StrokeCap.Round)
            drawLine(Color.White.copy(alpha = 0.7f), Offset(point.x, point.y - 34f), Offset(point.x, point.y + 34f), 2.5f, StrokeCap.Round)
        }
    }
}
