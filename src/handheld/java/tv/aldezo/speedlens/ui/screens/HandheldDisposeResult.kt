/*
 * Undoes a handheld camera effect when Compose disposes it: the lifecycle observer is detached,
 * the camera view is closed, and the shared view state is reset.
 */
package tv.aldezo.speedlens.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import tv.aldezo.speedlens.camera.handheld.HandheldCameraView

private class HandheldDisposeResult(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val cameraView: HandheldCameraView,
    private val viewState: MutableState<HandheldCameraView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means later lifecycle events from the owner no longer reach
        // it once the effect has ended.
        owner.lifecycle.removeObserver(observer)
        cameraView.closeCamera()
        // Only clear the shared view if it still points at this camera view
        if (viewState.value === cameraView) {
            viewState.value = null
        }
    }
}
