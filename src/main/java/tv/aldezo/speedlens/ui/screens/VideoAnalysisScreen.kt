/*
 * Lets the user import or record a video clip, scrub through its frames, mark the moments an
 * object passes gate A and gate B, and save a manual-video speed measurement from a typed
 * distance. Choosing a clip through either launcher resets the slider, both gate times and the
 * last saved result. Two effects then load the clip's metadata and decode the frame at the slider
 * position. On save, the distance is converted to meters, the model turns it and the two gate
 * times into a calculation, and the repository receives the resulting entity, which also drives
 * the readout at the bottom.
 */
package tv.aldezo.speedlens.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import java.util.Locale
import tv.aldezo.speedlens.R
import tv.aldezo.speedlens.camera.VideoRecorder
import tv.aldezo.speedlens.data.MeasurementEntity
import tv.aldezo.speedlens.data.MeasurementRepository
import tv.aldezo.speedlens.measurement.DistanceUnit
import tv.aldezo.speedlens.measurement.MeasurementMode
import tv.aldezo.speedlens.measurement.SpeedCalculator
import tv.aldezo.speedlens.measurement.SpeedUnit
import tv.aldezo.speedlens.measurement.UnitConverter
import tv.aldezo.speedlens.ui.components.GateOverlay
import tv.aldezo.speedlens.ui.components.LegalLabel
import tv.aldezo.speedlens.ui.components.SpeedReadout
import tv.aldezo.speedlens.ui.theme.LensBlack
import tv.aldezo.speedlens.ui.theme.LensPanel
import tv.aldezo.speedlens.videoanalysis.ManualGateAnalysisViewModel
import tv.aldezo.speedlens.videoanalysis.VideoFrameExtractor
import tv.aldezo.speedlens.videoanalysis.VideoMetadata

@Composable
fun VideoAnalysisScreen(repository: MeasurementRepository, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val extractor = remember(context) { VideoFrameExtractor(context) }
    // The model is created with remember, so it lasts across recompositions and holds no state
    // that this screen reads back.
    val model = remember { ManualGateAnalysisViewModel() }
    var selectedUri by remember { mutableStateOf<Uri?>(null) }
    var capturedUri by remember { mutableStateOf<Uri?>(null) }
    var metadata by remember { mutableStateOf<VideoMetadata?>(null) }
    var frame by remember { mutableStateOf<Bitmap?>(null) }
    var positionMillis by remember { mutableFloatStateOf(0f) }
    // These fractions only position the two draggable lines in the overlay; they play no part in
    // the speed calculation.
    var gateAFraction by remember { mutableFloatStateOf(0.30f) }
    var gateBFraction by remember { mutableFloatStateOf(0.70f) }
    // Gate times are whole milliseconds into the clip and stay null until marked, so the model can
    // receive nulls if a gate was never set.
    var gateAMillis by remember { mutableStateOf<Long?>(null) }
    var gateBMillis by remember { mutableStateOf<Long?>(null) }
    var distanceText by remember { mutableStateOf("20") }
    var distanceUnit by remember { mutableStateOf(DistanceUnit.Feet) }
    var speedUnit by remember { mutableStateOf(SpeedUnit.MilesPerHour) }
    var nameText by remember { mutableStateOf("") }
    var statusText by remember { mutableStateOf("Import or record a short clip, then mark the two crossing frames.") }
    var savedEntity by remember { mutableStateOf<MeasurementEntity?>(null) }
    // GetContent yields null when the picker is cancelled, and in that case the current clip and
    // marks are kept.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedUri = uri
            positionMillis = 0f
            gateAMillis = null
            gateBMillis = null
            savedEntity = null
        }
    }
    // CaptureVideo reports only success, not a URI, so the callback relies on capturedUri having
    // been set before launch.
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { saved ->
        if (saved) {
            selectedUri = capturedUri
            positionMillis = 0f
            gateAMillis = null
            gateBMillis = null
            savedEntity = null
        }
    }
    // Keyed only on the clip, so metadata is reloaded once per new selection and cleared when
    // there is no clip.
    LaunchedEffect(selectedUri) { metadata = selectedUri?.let { extractor.metadata(it) } }
    // Every slider move changes a key, so LaunchedEffect cancels the running effect and starts a
    // new frame decode for the new position.
    LaunchedEffect(selectedUri, positionMillis) { frame = selectedUri?.let { extractor.frameAt(it, positionMillis.toLong()) } }
    Column(modifier.fillMaxSize().background(LensBlack).verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.Start) {
        Text("Recorded Video Manual Analysis", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(statusText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = { pickVideo.launch("video/*") }) { Text(stringResource(R.string.import_video)) }
            // The capture URI must be stored before launching, because the result callback reads
            // it back from capturedUri.
            OutlinedButton(onClick = { val uri = VideoRecorder(context).createCaptureUri(); capturedUri = uri; captureVideo.launch(uri) }) { Text(stringResource(R.string.record_video)) }
        }
        Spacer(Modifier.height(14.dp))
        Box(Modifier.fillMaxWidth().aspectRatio(3f / 4f).background(LensPanel), contentAlignment = Alignment.TopStart) {
            frame?.let { Image(it.asImageBitmap(), "Selected video frame", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                ?: Text("No frame selected", Modifier.padding(18.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            GateOverlay(gateAFraction, gateBFraction, emptyList(), { gateAFraction = it }, { gateBFraction = it }, Modifier.fillMaxSize())
            LegalLabel(Modifier.padding(10.dp))
        }
        // With no metadata or a zero duration the slider is hidden, which avoids giving Slider an
        // empty 0..0 range.
        val duration = metadata?.durationMillis?.toFloat() ?: 0f
        if (duration > 0f) {
            // The value is clamped so the thumb stays inside the current clip's range even if
            // positionMillis lies beyond it.
            Slider(positionMillis.coerceIn(0f, duration), { positionMillis = it }, Modifier.fillMaxWidth(), valueRange = 0f..duration)
            // For example, a position of 1234 ms in a 4000 ms clip shows as "1.234s / 4.000s".
            Text(String.format(Locale.US, "%.3fs / %.3fs", positionMillis / 1_000f, duration / 1_000f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // toLong drops any fractional millisecond, so a slider value of 1234.9 is stored as
            // gate A at 1234 ms.
            Button(onClick = { gateAMillis = positionMillis.toLong(); statusText = String.format(Locale.US, "Gate A marked at %.3fs.", positionMillis / 1_000f) }, enabled = selectedUri != null) { Text(stringResource(R.string.set_gate_a)) }
            Button(onClick = { gateBMillis = positionMillis.toLong(); statusText = String.format(Locale.US, "Gate B marked at %.3fs.", positionMillis / 1_000f) }, enabled = selectedUri != null) { Text(stringResource(R.string.set_gate_b)) }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DistanceUnit.entries.forEach { unit -> FilterChip(distanceUnit == unit, { distanceUnit = unit }, { Text(unit.label) }) }
        }
        // Only digits and the decimal point are kept in the distance input.
        OutlinedTextField(distanceText, { distanceText = it.filter { ch -> ch.isDigit() || ch == '.' } }, Modifier.fillMaxWidth(), label = { Text("Distance") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SpeedUnit.entries.forEach { unit -> FilterChip(speedUnit == unit, { speedUnit = unit }, { Text(unit.label) }) }
        }
        OutlinedTextField(nameText, { nameText = it }, Modifier.fillMaxWidth(), label = { Text("Name (optional)") })
        Spacer(Modifier.height(12.dp))
        // The click lambda is remembered per repository, and it reads the delegated state objects
        // at click time, so it still sees the current inputs.
        Button(onClick = remember(repository) {
            {
                val distance = distanceText.toDoubleOrNull()?.let { UnitConverter.distanceToMeters(it, distanceUnit) }
                try {
                    // require throws IllegalArgumentException, which the catch below turns into
                    // status text, the same path any IllegalArgumentException from the model
                    // takes.
                    require(distance != null && distance > 0.0) { "Enter a distance greater than zero." }
                    val calculation = model.calculate(distance, gateAMillis, gateBMillis)
                    // speedValue is stored already converted to the chosen unit. fpsUsed is null
                    // when no metadata was loaded. A missing gate counts as 0 when choosing the
                    // direction, so A at 1500 ms and B at 1200 ms gives "B_TO_A", and equal times
                    // give "A_TO_B".
                    val entity = MeasurementEntity(createdAtMillis = System.currentTimeMillis(), mode = MeasurementMode.ManualVideo, speedValue = calculation.speed.valueFor(speedUnit), speedUnit = speedUnit, distanceMeters = distance, elapsedSeconds = calculation.elapsedSeconds, confidence = calculation.confidence, fpsUsed = metadata?.estimatedFps, direction = if ((gateBMillis ?: 0L) >= (gateAMillis ?: 0L)) "A_TO_B" else "B_TO_A", note = nameText, videoUri = selectedUri?.toString())
                    // savedEntity and the status are set only after save returns without throwing,
                    // so the readout appears only for a stored measurement.
                    repository.save(entity); savedEntity = entity; statusText = "Manual measurement saved."
                } catch (error: IllegalArgumentException) { statusText = error.message ?: "Unable to calculate speed." }
            }
        }, enabled = selectedUri != null) { Text(stringResource(R.string.save)) }
        savedEntity?.let { entity ->
            Spacer(Modifier.height(16.dp))
            // The readout recomputes speed from the stored meters and seconds instead of using
            // speedValue, and shows it in the unit saved with the entity.
            SpeedReadout(SpeedCalculator.calculate(entity.distanceMeters, entity.elapsedSeconds), entity.speedUnit, entity.confidence, entity.elapsedSeconds, entity.distanceMeters, entity.fpsUsed, entity.direction)
        }
    }
}
