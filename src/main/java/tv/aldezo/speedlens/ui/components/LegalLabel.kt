package tv.aldezo.speedlens.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.aldezo.speedlens.ui.theme.LensOrange

/**
 * One-line notice shown on every screen: the speed is an estimate, not a certified measurement.
 */
@Composable
fun LegalLabel(modifier: Modifier = Modifier) {
    Text(
        "Estimate only - not certified enforcement equipment.",
        modifier = modifier,
        color = LensOrange,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
    )
}
