/*
 * Defines the measurement modes, each paired with a display label string.
 */
package tv.aldezo.speedlens.measurement

enum class MeasurementMode(val label: String) {
    Handheld("Handheld beta"),
    AutoTrack("Auto track"),
    LiveTwoGate("Live two-gate"),
    ManualVideo("Manual video")
}
