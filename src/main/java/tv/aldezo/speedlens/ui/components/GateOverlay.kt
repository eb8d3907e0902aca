/*
 * Draws two vertical gate lines at fractions of the available width, with a fading trail of recent
 * motion points, and lays a draggable handle over each gate. The width is measured in pixels once
 * and shared by both handles, so the lines and the handles use the same mapping from fraction to
 * pixels. A drag reports a new fraction through that gate's callback, and the handle only moves
 * once the caller passes the value back in as gateA or gateB.
 */
package tv.aldezo.speedlens.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.aldezo.speedlens.tracking.MotionPoint
import tv.aldezo.speedlens.ui.theme.LensCyan
import tv.aldezo.speedlens.ui.theme.LensLime
import kotlin.math.roundToInt

@Composable
fun GateOverlay(
    gateA: Float,
    gateB: Float,
    motionTrail: List<MotionPoint>,
    onGateAChanged: (Float) -> Unit,
    onGateBChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val widthPx = with(LocalDensity.current) { maxWidth.toPx() }
        val handleWidth = 46.dp
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawGate(gateA, LensCyan, "A")
            drawGate(gateB, LensLime, "B")
            // Only the last 18 points are drawn, and alpha grows with index so newer points are
            // brighter: index 0 gets 0.12 and index 17 gets about 0.52.
            motionTrail.takeLast(18).forEachIndexed { index, point ->
                drawCircle(
                    color = Color.White.copy(alpha = 0.12f + (index / 18f) * 0.42f),
                    radius = 7f,
                    center = Offset(point.xFraction * size.width, point.yFraction * size.height),
                )
            }
        }
        // Handles are declared after the Canvas, so they sit above it and receive touches.
        GateHandle(
            fraction = gateA,
            widthPx = widthPx,
            handleWidth = handleWidth,
            onChanged = onGateAChanged,
        )
        GateHandle(
            fraction = gateB,
            widthPx = widthPx,
            handleWidth = handleWidth,
            onChanged = onGateBChanged,
        )
    }
}

private fun DrawScope.drawGate(fraction: Float, color: Color, label: String) {
    val x = size.width * fraction
    drawLine(
        color = color,
        start = Offset(x, 0f),
        end = Offset(x, size.height),
        strokeWidth = 4f,
        cap = StrokeCap.Round,
    )
    drawCircle(
        color = color.copy(alpha = 0.2f),
        radius = 20f,
        center = Offset(x, 36f),
    )
    // The label is drawn on the native Android canvas with a Paint built from the gate colour,
    // centred horizontally on the line.
    drawContext.canvas.nativeCanvas.drawText(
        label,
        x,
        48f,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Compose colour channels are floats from 0 to 1, so they are scaled to the 0 to 255
            // ints that Color.argb expects.
            setColor(android.graphics.Color.argb(230, (color.red * 255).toInt(), (color.green * 255).toInt(), (color.blue * 255).toInt()))
            textSize = 34f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        },
    )
}

@Composable
private fun GateHandle(
    fraction: Float,
    widthPx: Float,
    handleWidth: Dp,
    onChanged: (Float) -> Unit,
) {
    val handleWidthPx = with(LocalDensity.current) { handleWidth.toPx() }
    // The gesture coroutine outlives recompositions, so it reads the latest fraction here.
    val currentFraction by rememberUpdatedState(fraction)
    Box(
        modifier = Modifier
            .offset { IntOffset((fraction * widthPx - handleWidthPx / 2f).roundToInt(), 0) }
            .width(handleWidth)
            .fillMaxSize()
            .pointerInput(widthPx) {
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    // The fraction goes to pixels, the drag is added, and the sum is divided back,
                    // then clamped to 0.05 to 0.95: 0.5 dragged 30 px at 1000 px gives 0.53.
                    val next = ((currentFraction * widthPx + dragAmount.x) / widthPx).coerceIn(0.05f, 0.95f)
                    onChanged(next)
                }
            },
    )
}
