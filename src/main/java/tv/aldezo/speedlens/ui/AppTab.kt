package tv.aldezo.speedlens.ui

/**
 * Shown labels differ from the entry names for Auto and Live.
 */
private enum class AppTab(val label: String) {
    Auto("Handheld"),
    Live("Gates"),
    Video("Video"),
    History("History"),
    Help("Help"),
}
