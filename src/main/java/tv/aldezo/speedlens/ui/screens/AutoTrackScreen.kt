/*
 * Builds the auto-tracking speed screen. Each camera tracking result adds its point to a short
 * motion trail. The result then goes into one remembered AutoSpeedEstimator, together with the
 * scene-width hint in meters and the latest device stability reading. The returned estimate drives
 * the overlay, the HUD and the status text, and Save copies it into a MeasurementEntity for the
 * repository. A DeviceStabilityMonitor feeds stability readings only while camera permission is
 * granted. Small composables below build the distance, speed-unit and stability rows and the
 * permission request.
 */
package tv.aldezo.speedlens.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.Locale
import tv.aldezo.speedlens.camera.DeviceStabilityMonitor
import tv.aldezo.speedlens.data.MeasurementEntity
import tv.aldezo.speedlens.data.MeasurementRepository
import tv.aldezo.speedlens.measurement.DistanceUnit
import tv.aldezo.speedlens.measurement.MeasurementMode
import tv.aldezo.speedlens.measurement.SpeedUnit
import tv.aldezo.speedlens.measurement.UnitConverter
import tv.aldezo.speedlens.tracking.AutoSpeedEstimate
import tv.aldezo.speedlens.tracking.AutoSpeedEstimator
import tv.aldezo.speedlens.tracking.DeviceStability
import tv.aldezo.speedlens.tracking.MotionPoint
import tv.aldezo.speedlens.tracking.StabilityLevel
import tv.aldezo.speedlens.ui.components.AutoTrackOverlay
import tv.aldezo.speedlens.ui.components.CameraPreview
import tv.aldezo.speedlens.ui.components.CompactSpeedHud
import tv.aldezo.speedlens.ui.components.LegalLabel
import tv.aldezo.speedlens.ui.theme.LensBlack
import tv.aldezo.speedlens.ui.theme.LensOrange
import tv.aldezo.speedlens.ui.theme.LensPanel
import tv.aldezo.speedlens.ui.theme.LensRed

/**
 * State is held in remember blocks, so it survives recomposition but not leaving the composition.
 * The estimator keeps its own history between frames until Reset clears it.
 */
@Composable
fun AutoTrackScreen(
    repository: MeasurementRepository,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val (permissionGranted, requestPermission) = rememberCameraPermission()
    // Remembered without keys, so the frame callback and the Reset button both work on this one
    // estimator instance.
    val estimator = remember { AutoSpeedEstimator() }
    // A snapshot state list, so the overlay recomposes whenever the trail gains or loses a point.
    val motionPoints = remember { mutableStateListOf<MotionPoint>() }
    var stability by remember { mutableStateOf(DeviceStability.Unknown) }
    val monitor = remember(context) { DeviceStabilityMonitor(context) }
    // The distance is kept as raw text and parsed on every frame, so an empty or unparseable entry
    // only turns the scale hint into null.
    var distanceText by remember { mutableStateOf("20") }
    var distanceUnit by remember { mutableStateOf(DistanceUnit.Feet) }
    var speedUnit by remember { mutableStateOf(SpeedUnit.MilesPerHour) }
    var estimate by remember { mutableStateOf<AutoSpeedEstimate?>(null) }
    var fps by remember { mutableStateOf<Double?>(null) }
    // Holds only the save confirmation, separate from the estimator's own status text.
    var status by remember { mutableStateOf("") }

    // Keyed on permissionGranted: the monitor starts once permission flips to true, and onDispose
    // stops it when the key changes or the screen leaves composition.
    DisposableEffect(permissionGranted) {
        if (permissionGranted) monitor.start { stability = it }
        onDispose { monitor.stop() }
    }

    Column(modifier = modifier.fillMaxSize().background(LensBlack)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(LensPanel)
        ) {
            if (permissionGranted) {
                CameraPreview(
                    onTrackingResult = { tracking ->
                        fps = tracking.fps ?: fps
                        tracking.point?.let {
                            motionPoints.add(it)
                            // Caps the trail at 36 points by dropping the oldest, so a 37th point
                            // removes index 0.
                            while (motionPoints.size > 36) motionPoints.removeAt(0)
                        }
                        val widthMeters = distanceText.toDoubleOrNull()?.let { UnitConverter.distanceToMeters(it, distanceUnit) }
                        estimate = estimator.update(tracking, widthMeters, stability)
                    },
                    modifier = Modifier.fillMaxSize()
                )
                AutoTrackOverlay(
                    motionTrail = motionPoints,
                    targetLocked = estimate?.targetLocked == true,
                    stabilityLevel = stability.level,
                    modifier = Modifier.fillMaxSize()
                )
                CompactSpeedHud(
                    result = estimate?.speed,
                    selectedUnit = speedUnit,
                    confidence = estimate?.confidence,
                    status = estimate?.status ?: "Looking for motion.",
                    hold = estimate?.speedHeld == true,
                    cameraMotionFractionPerSecond = estimate?.cameraMotionFractionPerSecond ?: 0f,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(12.dp)
                )
            } else {
                // Calls the launcher from rememberCameraPermission; a grant swaps this panel for
                // the preview.
                AutoPermissionPanel(onRequest = requestPermission)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text("Auto Track Mode", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            LegalLabel(modifier = Modifier.padding(top = 4.dp))
            // Reuses the estimator's status string, so the panel and the HUD show the same
            // message.
            Text(
                estimate?.status ?: "Point at a moving object and hold the phone steady.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(10.dp))
            StabilityRow(stability)
            Text(
                "Software stabilizer: on - compensates frame-to-frame hand movement before foreground tracking.",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(12.dp))
            DistanceRow("Scene width", distanceText, { distanceText = it }, distanceUnit, { distanceUnit = it })
            Text(
                "Auto mode detects the moving target. The scene-width hint gives the camera a rough real-world scale.",
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(10.dp))
            SpeedUnitRow(speedUnit) { speedUnit = it }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Clears estimator history, trail, estimate and save message; fps and stability
                // are kept.
                OutlinedButton(onClick = {
                    estimator.reset()
                    motionPoints.clear()
                    estimate = null
                    status = ""
                }) {
                    Text("Reset")
                }
                Button(
                    onClick = {
                        val current = estimate
                        if (current?.speed != null) {
                            // The speed is converted to the selected unit at save time and stored
                            // with that unit. A missing scale or elapsed time is saved as 0.0.
                            repository.save(
                                MeasurementEntity(
                                    createdAtMillis = System.currentTimeMillis(),
                                    mode = MeasurementMode.AutoTrack,
                                    speedValue = current.speed.valueFor(speedUnit),
                                    speedUnit = speedUnit,
                                    distanceMeters = current.scaleMeters ?: 0.0,
                                    elapsedSeconds = current.elapsedSeconds ?: 0.0,
                                    confidence = current.confidence,
                                    fpsUsed = current.fps,
                                    direction = current.direction.label,
                                    note = "Auto track estimate. ${current.status}"
                                )
                            )
                            status = "Saved current auto estimate."
                        }
                    },
                    enabled = estimate?.speed != null
                ) {
                    Text("Save")
                }
            }
            // Only the save confirmation appears here; Reset blanks it again.
            if (status.isNotBlank()) {
                Text(status, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(top = 8.dp))
            }
            // Shown only for positive values, formatted with Locale.US to three decimals, so
            // 0.1234 reads "0.123".
            estimate?.imageSpeedFractionPerSecond?.takeIf { it > 0.0 }?.let {
                Text(
                    "Image motion: ${"%.3f".format(Locale.US, it)} frame-widths/sec",
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * A distance field that keeps digits and dots only, with a chip for each DistanceUnit.
 */
@Composable
internal fun DistanceRow(
    label: String,
    distanceText: String,
    onDistanceText: (String) -> Unit,
    distanceUnit: DistanceUnit,
    onDistanceUnit: (DistanceUnit) -> Unit
) {
    // The weight lets the text field take whatever width the unit chips leave.
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = distanceText,
            onValueChange = { onDistanceText(it.filter { ch -> ch.isDigit() || ch == '.' }) },
            modifier = Modifier.weight(1f),
            label = { Text(label) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
        Spacer(Modifier.width(10.dp))
        // One chip per DistanceUnit in declaration order; the caller owns the selection and
        // receives changes through onDistanceUnit.
        DistanceUnit.entries.forEach { unit ->
            FilterChip(
                selected = distanceUnit == unit,
                onClick = { onDistanceUnit(unit) },
                label = { Text(unit.label) }
            )
            Spacer(Modifier.width(6.dp))
        }
    }
}

/**
 * Stateless unit picker: the selection is passed in and changes are reported through onSpeedUnit,
 * one chip per SpeedUnit.
 */
@Composable
internal fun SpeedUnitRow(speedUnit: SpeedUnit, onSpeedUnit: (SpeedUnit) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        SpeedUnit.entries.forEach { unit ->
            FilterChip(
                selected = speedUnit == unit,
                onClick = { onSpeedUnit(unit) },
                label = { Text(unit.label) }
            )
        }
    }
}

@Composable
private fun StabilityRow(stability: DeviceStability) {
    // The when expression covers every StabilityLevel, so adding a level forces a color choice
    // here.
    val color = when (stability.level) {
        StabilityLevel.Stable -> MaterialTheme.colorScheme.secondary
        StabilityLevel.Warning -> LensOrange
        StabilityLevel.TooMuch -> LensRed
        StabilityLevel.Unknown -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Column {
        Text(stability.level.label, color = color, fontWeight = FontWeight.SemiBold)
        // A missing sensor value shows "--". Values use Locale.US with two decimals, so 0.456
        // shows as "0.46 rad/s".
        val gyro = stability.gyroRadiansPerSecond?.let { "%.2f rad/s".format(Locale.US, it) } ?: "--"
        val shake = stability.accelerationDelta?.let { "%.2f m/s2".format(Locale.US, it) } ?: "--"
        Text(
            "gyro $gyro - shake $shake",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Whether the camera may be used, and the call that asks the user for it.
 */
@Composable
internal fun rememberCameraPermission(): Pair<Boolean, () -> Unit> {
    val context = LocalContext.current
    // The permission is checked once when first remembered; later changes arrive only through the
    // launcher result.
    var permissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant flips permissionGranted. That restarts the caller's effects keyed on it and swaps the
    // permission panel for the preview.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionGranted = granted
    }
    // Returns the current grant state plus a lambda that opens the system camera permission
    // request.
    return permissionGranted to { permissionLauncher.launch(Manifest.permission.CAMERA) }
}

/**
 * Centered prompt with a request button; the message can be replaced by the caller, and the
 * default names auto speed estimates.
 */
@Composable
internal fun AutoPermissionPanel(
    onRequest: () -> Unit,
    message: String = "Camera permission is required for auto speed estimates."
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRequest) {
            Text("Grant camera permission")
        }
        Spacer(Modifier.size(12.dp))
        LegalLabel()
    }
}
