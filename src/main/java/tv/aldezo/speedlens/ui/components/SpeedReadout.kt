/*
 * Renders a speed measurement and its supporting metrics as a Compose column: a large lime number
 * in the chosen unit, its cyan unit label, then two rows of small label/value pairs. Each nullable
 * input renders as "--" when null, so the readout can be shown before any measurement exists.
 * SpeedReadout formats every value into a string with Locale.US and hands each label and string to
 * the private ReadoutMetric, which stacks an uppercased label above the value in theme colors. No
 * state is held, so the output depends only on the arguments.
 */
package tv.aldezo.speedlens.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import tv.aldezo.speedlens.measurement.SpeedResult
import tv.aldezo.speedlens.measurement.SpeedUnit
import tv.aldezo.speedlens.tracking.Confidence
import tv.aldezo.speedlens.ui.theme.LensCyan
import tv.aldezo.speedlens.ui.theme.LensLime

@Composable
fun SpeedReadout(
    result: SpeedResult?,
    selectedUnit: SpeedUnit,
    confidence: Confidence?,
    elapsedSeconds: Double?,
    distanceMeters: Double?,
    fps: Double?,
    direction: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The speed comes from SpeedResult.valueFor(selectedUnit) with one decimal, so 12.345
        // shows as "12.3". Locale.US keeps a dot as the decimal separator whatever the device
        // locale.
        Text(
            text = result?.let { String.format(Locale.US, "%.1f", it.valueFor(selectedUnit)) } ?: "--",
            color = LensLime,
            fontSize = 58.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 60.sp
        )
        Text(
            text = selectedUnit.label,
            color = LensCyan,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // The direction argument is a non-null String and is shown exactly as passed, with no
            // "--" fallback.
            ReadoutMetric("confidence", confidence?.label ?: "--")
            Spacer(Modifier.width(14.dp))
            ReadoutMetric("direction", direction)
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // Elapsed time gets three decimals and an "s" suffix, so 1.23456 becomes "1.235s".
            // Distance gets two decimals and "m", so 4.0 becomes "4.00m".
            ReadoutMetric("elapsed", elapsedSeconds?.let { String.format(Locale.US, "%.3fs", it) } ?: "--")
            Spacer(Modifier.width(14.dp))
            ReadoutMetric("distance", distanceMeters?.let { String.format(Locale.US, "%.2fm", it) } ?: "--")
            Spacer(Modifier.width(14.dp))
            ReadoutMetric("fps", fps?.let { String.format(Locale.US, "%.1f", it) } ?: "--")
        }
    }
}

@Composable
private fun ReadoutMetric(label: String, value: String) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Uppercasing with Locale.US turns "fps" into "FPS" and avoids locale-specific case rules
        // such as the Turkish dotted i.
        Text(
            text = label.uppercase(Locale.US),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
