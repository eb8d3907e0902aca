/*
 * Hosts the app's screens under a Scaffold whose top bar is a TabRow built from the AppTab
 * entries. The selected tab lives in rememberSaveable state, so it survives recreation. Clicking a
 * tab replaces the content with that tab's screen. Every data screen shares the one repository.
 */
package tv.aldezo.speedlens.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tv.aldezo.speedlens.data.MeasurementRepository
import tv.aldezo.speedlens.ui.screens.AutoTrackScreen
import tv.aldezo.speedlens.ui.screens.CalibrationScreen
import tv.aldezo.speedlens.ui.screens.HistoryScreen
import tv.aldezo.speedlens.ui.screens.LiveGateScreen
import tv.aldezo.speedlens.ui.screens.VideoAnalysisScreen

/**
 * Declaration order sets both the bar order and the highlight, since selectedTabIndex reads
 * ordinal; a new entry also needs a branch in the exhaustive when below.
 */
private enum class AppTab(val label: String) {
    Auto("Handheld"),
    Live("Gates"),
    Video("Video"),
    History("History"),
    Help("Help"),
}

/**
 * The app's tab bar over the screens; only the selected tab's screen is composed.
 */
@Composable
fun SpeedLensApp(repository: MeasurementRepository) {
    // Handheld is the start tab.
    var selected by rememberSaveable { mutableStateOf(AppTab.Auto) }
    Scaffold(
        topBar = {
            TabRow(selectedTabIndex = selected.ordinal) {
                AppTab.entries.forEach { tab ->
                    // Without the text slot's side padding, "Handheld" fits a fifth of a phone's width.
                    Tab(selected = selected == tab, onClick = { selected = tab }, modifier = Modifier.height(48.dp)) {
                        // A single line with ellipsis stops a long label from wrapping inside the
                        // 48 dp tab.
                        Text(tab.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.padding(padding)
        when (selected) {
            AppTab.Auto -> AutoTrackScreen(repository, modifier)
            AppTab.Live -> LiveGateScreen(repository, modifier)
            AppTab.Video -> VideoAnalysisScreen(repository, modifier)
            AppTab.History -> HistoryScreen(repository, modifier)
            // Help shows the calibration screen, which gets no repository.
            AppTab.Help -> CalibrationScreen(modifier)
        }
    }
}
