/*
 * Shows stored speed measurements as a scrolling list, with a header count and a button that
 * empties the store. HistoryScreen keeps the list in Compose state, fills it once from the
 * repository when first composed, and reads it again after a clear. HistoryRow draws each entry.
 * Until the first load assigns a list, the screen shows the empty message and a disabled button.
 */
package tv.aldezo.speedlens.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import tv.aldezo.speedlens.data.MeasurementEntity
import tv.aldezo.speedlens.data.MeasurementRepository
import tv.aldezo.speedlens.ui.components.LegalLabel
import tv.aldezo.speedlens.ui.theme.LensBlack

@Composable
fun HistoryScreen(repository: MeasurementRepository, modifier: Modifier = Modifier) {
    // Remembered state survives recomposition, and assigning a new list recomposes the count, the
    // button and the rows.
    var items by remember { mutableStateOf<List<MeasurementEntity>>(emptyList()) }

    // Load the 100 most recent measurements
    LaunchedEffect(Unit) {
        items = repository.recent(100)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LensBlack)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Text(
                    text = "Measurement History",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "${items.size} local measurements",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The list is read again after clearing, not set to empty, so the screen shows
            // whatever the repository now returns. The button is enabled only while at least one
            // item is shown.
            OutlinedButton(
                onClick = {
                    repository.clear()
                    items = repository.recent(100)
                },
                enabled = items.isNotEmpty(),
            ) {
                Text("Clear")
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        LegalLabel()
        Spacer(modifier = Modifier.height(12.dp))

        // With zero items, a text line replaces the LazyColumn. The header still reads "0 local
        // measurements".
        if (items.isEmpty()) {
            Text(
                text = "No measurements yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            LazyColumn {
                // Keying by id keeps each row tied to its measurement across reloads. Ids must be
                // unique, because LazyColumn rejects duplicate keys.
                items(items, key = { it.id }) { item ->
                    HistoryRow(item)
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Draws one measurement in four text lines: speed with confidence, mode with timestamp,
 * measurement details, and the note only when it is not blank.
 */
@Composable
private fun HistoryRow(item: MeasurementEntity) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Locale.US forces a dot decimal separator. A speedValue of 42.36 prints as "42.4"
            // followed by the unit label.
            Text(
                text = String.format(Locale.US, "%.1f %s", item.speedValue, item.speedUnit.label),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = item.confidence.label,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
        // The timestamp uses the device's default locale in short date and time style, unlike the
        // US-formatted numbers.
        Text(
            text = "${item.mode.label} - ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(item.createdAtMillis))}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A distance of 5 and an elapsed time of 0.25 give "Distance 5.00m - elapsed 0.250s - ". A
        // null fpsUsed prints "--" instead of a number.
        Text(
            text = String.format(Locale.US, "Distance %.2fm - elapsed %.3fs - ", item.distanceMeters, item.elapsedSeconds) +
                "${item.direction} - fps ${item.fpsUsed?.let { String.format(Locale.US, "%.1f", it) } ?: "--"}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Empty or whitespace-only notes are skipped, so no padded blank line appears.
        if (item.note.isNotBlank()) {
            Text(
                text = item.note,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
