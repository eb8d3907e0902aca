/*
 * Renders a fixed, scrollable help page covering how speed is estimated, how to set up a
 * measurement, the manual video steps and the limits of the results. The screen lays all its text
 * out top to bottom in one column. The two private helpers below draw the section headings and the
 * bulleted items. The only state it keeps is the remembered scroll position.
 */
package tv.aldezo.speedlens.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tv.aldezo.speedlens.ui.components.LegalLabel
import tv.aldezo.speedlens.ui.theme.LensBlack

/**
 * Takes an optional modifier from the caller and chains its own fill, background, scroll and
 * padding after it, so the caller's settings are applied first.
 */
@Composable
fun CalibrationScreen(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LensBlack)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Calibration Help", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(10.dp))
        Text("This app estimates speed using phone sensors and camera/video timing. Accuracy depends on calibration, lighting, angle, distance, frame rate, and tracking quality.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(16.dp))
        LegalLabel()
        Spacer(Modifier.height(20.dp))
        // Each section is one HelpSection heading followed by HelpItem lines. A 20 dp spacer
        // separates the last item of one section from the next heading.
        HelpSection("Auto track mode")
        HelpItem("Point at one moving target and hold the phone steady. The app detects the motion centroid and estimates speed from camera timestamps.")
        HelpItem("Enter the visible scene width at the target distance to give the camera a rough real-world scale.")
        HelpItem("Software stabilization compensates frame-to-frame hand movement before tracking the foreground object.")
        HelpItem("The compact speed HUD smooths the speed and briefly holds the last reading so fast passes are easier to read.")
        HelpItem("Phone gyro and accelerometer readings reduce confidence and show a hold-steady warning when motion is too high to compensate.")
        HelpItem("Motion toward or away from the camera, unknown depth, and mixed targets reduce confidence because a single camera cannot directly know full 3D speed.")
        Spacer(Modifier.height(20.dp))
        HelpSection("Best setup")
        HelpItem("Use perpendicular side-view motion. The target should move across the camera view, not toward it.")
        HelpItem("Place Gate A and Gate B on two real-world points with a known measured distance.")
        HelpItem("Keep the phone still. A tripod, clamp, or stable surface improves confidence.")
        HelpItem("Avoid zoom changes, rolling shutter wobble, poor lighting, and multiple moving objects.")
        HelpItem("Higher FPS improves fast-object accuracy. If FPS is estimated, treat the result as lower confidence.")
        Spacer(Modifier.height(20.dp))
        // These items follow the order the user must take: mark Gate A, then mark Gate B, then
        // enter the distance and calculate.
        HelpSection("Manual video mode")
        HelpItem("Record a short clip or import one.")
        HelpItem("Scrub to the frame where the object touches Gate A and tap Object at Gate A.")
        HelpItem("Scrub to the frame where the object touches Gate B and tap Object at Gate B.")
        HelpItem("Enter the real-world distance between the gates and calculate.")
        Spacer(Modifier.height(20.dp))
        HelpSection("Limitations")
        HelpItem("Speed Lens is not certified enforcement equipment.")
        HelpItem("Camera timing, video compression, calibration error, perspective, and frame selection all affect accuracy.")
        HelpItem("Do not use results for safety-critical decisions.")
    }
}

/**
 * Bold titleLarge heading with no padding of its own, so the space above it comes only from the
 * caller's spacers.
 */
@Composable private fun HelpSection(text: String) = Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
/**
 * Prefixes the text with a hyphen and a space to form a plain-text bullet. The 8 dp top padding
 * spaces items 8 dp apart and puts the first item 8 dp below its heading.
 */
@Composable private fun HelpItem(text: String) = Text("- $text", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurface)
