/*
 * Hosts a camera preview view in Compose, and creates, binds and later unbinds a CameraController
 * that passes tracking results to the caller. The controller is built in the view's update
 * callback and kept in remembered state so later updates reuse it.
 */
package tv.aldezo.speedlens.ui.components

import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import tv.aldezo.speedlens.camera.CameraController
import tv.aldezo.speedlens.tracking.TrackingResult

@Composable
fun CameraPreview(
    onTrackingResult: (TrackingResult) -> Unit,
    modifier: Modifier = Modifier
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val controllerState = remember { mutableStateOf<CameraController?>(null) }

    AndroidView(
        factory = { context ->
            PreviewView(context).apply {
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
        },
        modifier = modifier,
        update = { previewView ->
            if (controllerState.value == null) {
                // Only the first update builds a controller, and it is bound before being stored,
                // so the null check skips every later update.
                val controller = CameraController(
                    context = previewView.context,
                    lifecycleOwner = lifecycleOwner,
                    previewView = previewView,
                    onTrackingResult = onTrackingResult
                )
                controller.bind()
                controllerState.value = controller
                // Lets a host without a camera (Robolectric) hand frames to this controller.
                previewView.tag = controller
            }
        }
    )

    // Keyed on Unit, this effect is set up once, and on dispose it unbinds whichever controller
    // was stored, if any.
    DisposableEffect(Unit) {
        onDispose {
            controllerState.value?.unbind()
        }
    }
}
