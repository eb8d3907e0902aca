/*
 * Wraps a handheld camera screen's disposable effect as a function object: it holds the camera
 * view, lifecycle owner, activity and three shared states, and passes them to
 * handheldScreenDisposeEffect when Compose runs the effect.
 */
package tv.aldezo.speedlens.ui.screens

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import tv.aldezo.speedlens.camera.handheld.HandheldCameraView

private class HandheldDisposableEffect(
    private val view: HandheldCameraView,
    private val owner: LifecycleOwner,
    private val activity: Activity,
    private val viewState: MutableState<HandheldCameraView?>,
    private val messageState: MutableState<String>,
    private val flagState: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableScope: DisposableEffectScope): DisposableEffectResult {
        // Each run forwards the same stored values and adds only the scope that Compose supplies
        // for that run, so the result is whatever handheldScreenDisposeEffect builds from them.
        return handheldScreenDisposeEffect(
            view = view,
            owner = owner,
            activity = activity,
            viewState = viewState,
            messageState = messageState,
            flagState = flagState,
            disposableScope = disposableScope,
        )
    }
}
