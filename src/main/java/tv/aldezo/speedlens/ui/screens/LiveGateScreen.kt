/*
 * Times an object between two gates set at fractions of the camera frame and turns the pass into a
 * speed. Camera tracking results arrive on the main thread. Each point joins a short motion trail
 * and goes to a GateCrossingDetector, which yields a GateMeasurement once both gates are crossed.
 * liveGateResult then combines the gate time, the entered distance and the frame statistics into a
 * speed and a confidence. The readout shows them, and Save stores them in the unit chosen at save
 * time. Moving a gate or pressing Reset replaces the detector, which discards any half-finished
 * pass.
 */
package tv.aldezo.speedlens.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tv.aldezo.speedlens.data.MeasurementEntity
import tv.aldezo.speedlens.data.MeasurementRepository
import tv.aldezo.speedlens.measurement.DistanceUnit
import tv.aldezo.speedlens.measurement.MeasurementMode
import tv.aldezo.speedlens.measurement.SpeedCalculator
import tv.aldezo.speedlens.measurement.SpeedResult
import tv.aldezo.speedlens.measurement.SpeedUnit
import tv.aldezo.speedlens.measurement.UnitConverter
import tv.aldezo.speedlens.tracking.Confidence
import tv.aldezo.speedlens.tracking.ConfidenceInput
import tv.aldezo.speedlens.tracking.ConfidenceScorer
import tv.aldezo.speedlens.tracking.GateCrossingDetector
import tv.aldezo.speedlens.tracking.GateMeasurement
import tv.aldezo.speedlens.tracking.MotionPoint
import tv.aldezo.speedlens.tracking.TrackingResult
import tv.aldezo.speedlens.ui.components.CameraPreview
import tv.aldezo.speedlens.ui.components.GateOverlay
import tv.aldezo.speedlens.ui.components.LegalLabel
import tv.aldezo.speedlens.ui.components.SpeedReadout
import tv.aldezo.speedlens.ui.theme.LensBlack
import tv.aldezo.speedlens.ui.theme.LensPanel

/**
 * One pass through both gates, ready to show and save.
 */
private data class LiveGateResult(
    val gate: GateMeasurement,
    val speed: SpeedResult,
    val confidence: Confidence,
    val distanceMeters: Double,
    val fps: Double?,
)

/**
 * Speed over the gate distance in the pass's elapsed time; SpeedCalculator throws
 * IllegalArgumentException for a distance that is not above zero.
 */
private fun liveGateResult(
    gate: GateMeasurement,
    tracking: TrackingResult,
    point: MotionPoint,
    distanceMeters: Double,
): LiveGateResult {
    /**
     * Example: 20 ft is 6.096 m, and over 0.533 s that gives 11.43 m/s, shown as 25.6 mph.
     */
    val speed = SpeedCalculator.calculate(distanceMeters, gate.elapsedSeconds)
    /**
     * crossingCount is fixed at 2 because this function is called only after the detector has
     * reported a measurement across both gates.
     */
    val confidence = ConfidenceScorer.score(
        ConfidenceInput(
            elapsedSeconds = gate.elapsedSeconds,
            fps = tracking.fps,
            movingPixelRatio = point.movingPixelRatio,
            multipleRegionsLikely = tracking.multipleRegionsLikely,
            stableFrameTiming = tracking.stableFrameTiming,
            crossingCount = 2,
        )
    )
    /**
     * fps is kept with the result so the readout and the saved row show the frame rate the pass
     * was tracked at.
     */
    return LiveGateResult(gate, speed, confidence, distanceMeters, tracking.fps)
}

@Composable
fun LiveGateScreen(
    repository: MeasurementRepository,
    modifier: Modifier = Modifier
) {
    // Without the permission, the camera box shows the permission panel in place of the preview
    // and the gates.
    val (permissionGranted, requestPermission) = rememberCameraPermission()
    // Gate positions are fractions of the frame; in a 640 px frame, 0.30 and 0.70 fall at 192 and
    // 448 px.
    var gateA by remember { mutableFloatStateOf(0.30f) }
    var gateB by remember { mutableFloatStateOf(0.70f) }
    // Held in state so the camera callback, created once, always reads the detector for the
    // current gate positions.
    var detector by remember { mutableStateOf(GateCrossingDetector(gateA, gateB)) }
    // A snapshot-state list, so the overlay redraws the trail whenever points are added or
    // removed.
    val motionPoints = remember { mutableStateListOf<MotionPoint>() }
    // Kept as text so partial input can be typed; it is parsed only when a pass completes.
    var distanceText by remember { mutableStateOf("20") }
    var distanceUnit by remember { mutableStateOf(DistanceUnit.Feet) }
    var speedUnit by remember { mutableStateOf(SpeedUnit.MilesPerHour) }
    var result by remember { mutableStateOf<LiveGateResult?>(null) }
    var status by remember { mutableStateOf(WAITING) }

    // The camera box and the control column each take weight 1f, so each gets half the height, and
    // the controls scroll within their half.
    Column(modifier = modifier.fillMaxSize().background(LensBlack)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(LensPanel)
        ) {
            if (permissionGranted) {
                // Frames without a tracked point are skipped entirely, so they neither extend the
                // trail nor reach the detector; the trail keeps only the 36 newest points.
                CameraPreview(
                    onTrackingResult = { tracking ->
                        val point = tracking.point ?: return@CameraPreview
                        motionPoints.add(point)
                        while (motionPoints.size > 36) motionPoints.removeAt(0)
                        val gate = detector.update(point)
                        if (gate == null) {
                            // Only this in-between state changes the status here; when nothing has
                            // been crossed yet, the current message stays.
                            if (detector.crossingCount == 1) status = "One gate crossed - waiting for the other."
                            return@CameraPreview
                        }
                        val distance = UnitConverter.distanceToMeters(distanceText.toDoubleOrNull() ?: 0.0, distanceUnit)
                        try {
                            // Text that does not parse counts as 0 m, which SpeedCalculator
                            // rejects; the catch then shows its message, and the previous result
                            // stays on screen.
                            result = liveGateResult(gate, tracking, point, distance)
                            status = "Measurement ready."
                        } catch (error: IllegalArgumentException) {
                            status = error.message ?: "Unable to calculate speed."
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
                // A moved gate starts a new detector, so a half-finished pass never spans two
                // gate layouts.
                GateOverlay(
                    gateA = gateA,
                    gateB = gateB,
                    motionTrail = motionPoints,
                    onGateAChanged = { gateA = it; detector = GateCrossingDetector(gateA, gateB) },
                    onGateBChanged = { gateB = it; detector = GateCrossingDetector(gateA, gateB) },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                AutoPermissionPanel(
                    onRequest = requestPermission,
                    message = "Camera permission is required for live gate timing."
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text("Live Two-Gate Mode", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            LegalLabel(modifier = Modifier.padding(top = 4.dp))
            Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            // Editing the distance or its unit does not redo a finished result, which keeps the
            // meters it was computed with; new values apply to the next pass.
            DistanceRow("Gate distance", distanceText, { distanceText = it }, distanceUnit, { distanceUnit = it })
            Spacer(Modifier.height(10.dp))
            SpeedUnitRow(speedUnit) { speedUnit = it }
            // The readout gets the SpeedResult and the selected unit separately, so switching
            // units needs no new measurement.
            SpeedReadout(
                result = result?.speed,
                selectedUnit = speedUnit,
                confidence = result?.confidence,
                elapsedSeconds = result?.gate?.elapsedSeconds,
                distanceMeters = result?.distanceMeters,
                fps = result?.fps,
                direction = result?.gate?.direction?.name ?: "--"
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Reset clears the pass, the trail and the shown result but keeps the gate
                // positions, the distance and the units.
                OutlinedButton(onClick = {
                    detector = GateCrossingDetector(gateA, gateB)
                    motionPoints.clear()
                    result = null
                    status = WAITING
                }) {
                    Text("Reset")
                }
                // Save is enabled only while there is a result. The speed is taken in the unit
                // selected at the moment of the tap, and each tap calls save again.
                Button(
                    onClick = {
                        val current = result ?: return@Button
                        repository.save(
                            MeasurementEntity(
                                createdAtMillis = System.currentTimeMillis(),
                                mode = MeasurementMode.LiveTwoGate,
                                speedValue = current.speed.valueFor(speedUnit),
                                speedUnit = speedUnit,
                                distanceMeters = current.distanceMeters,
                                elapsedSeconds = current.gate.elapsedSeconds,
                                confidence = current.confidence,
                                fpsUsed = current.fps,
                                direction = current.gate.direction.name,
                                note = ""
                            )
                        )
                        status = "Saved live gate measurement."
                    },
                    enabled = result != null
                ) {
                    Text("Save")
                }
            }
        }
    }
}

/**
 * Shown at start and again after Reset.
 */
private const val WAITING = "Waiting for an object to cross gate A or B."
