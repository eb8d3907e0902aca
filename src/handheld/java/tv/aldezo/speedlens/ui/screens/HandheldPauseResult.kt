/*
 * When the lifecycle pauses or this resume/pause effect is disposed, the shared handheld state is
 * replaced with one whose status asks the user to choose the ground and target again.
 */
package tv.aldezo.speedlens.ui.screens

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import tv.aldezo.speedlens.camera.handheld.HandheldState

private class HandheldPauseResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val state: MutableState<HandheldState>,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // A new object is assigned rather than the old one being changed, so any other
        // HandheldState fields take their constructor defaults.
        state.value = HandheldState(
            status = "Camera paused. Find the ground and choose the target again."
        )
    }
}
