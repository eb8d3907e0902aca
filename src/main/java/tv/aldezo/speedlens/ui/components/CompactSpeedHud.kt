/*
 * Draws a stateless, translucent speed readout from values the caller supplies. The top row holds
 * a large speed in the chosen unit next to its unit label. Below it come a confidence line with
 * optional hold and stabilized flags, then a single status line. Width is clamped to between 138
 * and 228 dp, and each of the two lower lines truncates with an ellipsis rather than widening the
 * box.
 */
package tv.aldezo.speedlens.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import tv.aldezo.speedlens.measurement.SpeedResult
import tv.aldezo.speedlens.measurement.SpeedUnit
import tv.aldezo.speedlens.tracking.Confidence
import tv.aldezo.speedlens.ui.theme.LensBlack
import tv.aldezo.speedlens.ui.theme.LensCyan
import tv.aldezo.speedlens.ui.theme.LensLime
import tv.aldezo.speedlens.ui.theme.LensOrange

@Composable
fun CompactSpeedHud(
    result: SpeedResult?,
    selectedUnit: SpeedUnit,
    confidence: Confidence?,
    status: String,
    hold: Boolean,
    cameraMotionFractionPerSecond: Float,
    modifier: Modifier = Modifier,
) {
    // The black background at 0.58 alpha lets content behind the box show through, while the
    // rounded shape clips the fill.
    Column(
        modifier = modifier
            .widthIn(min = 138.dp, max = 228.dp)
            .background(LensBlack.copy(alpha = 0.58f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Bottom alignment plus the label's 4 dp bottom padding seats the small unit text near the
        // foot of the 34 sp number.
        Row(verticalAlignment = Alignment.Bottom) {
            // A null result shows "--"; Locale.US forces a dot separator with one decimal, so
            // 12.345 prints as "12.3" on any device locale.
            Text(
                text = result?.let { String.format(Locale.US, "%.1f", it.valueFor(selectedUnit)) } ?: "--",
                color = LensLime,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 34.sp
            )
            Spacer(Modifier.width(6.dp))
            Text(
                selectedUnit.label,
                color = LensCyan,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }
        // A null confidence shows "--", so the flags can still follow it.
        val confidenceText = confidence?.label ?: "--"
        // With hold true and motion at 0.5, this reads the label plus " hold stabilized" in
        // orange.
        Text(
            text = buildString {
                append(confidenceText)
                if (hold) append(" hold")
                // "stabilized" appears only when camera motion exceeds 0.35 frame/s.
                if (cameraMotionFractionPerSecond > 0.35f) append(" stabilized")
            },
            color = if (hold) LensOrange else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The status line uses the smallest, muted style and never wraps.
        Text(
            status,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
