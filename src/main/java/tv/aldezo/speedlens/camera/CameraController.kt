/*
 * Connects CameraX to motion tracking. bind asks for the camera provider asynchronously and, on
 * the main thread, binds a preview and an analysis use case to the lifecycle owner. Analysis
 * frames go through the shared MotionDetector on one background thread, and the callback for each
 * result is posted back to the main executor. The released flag ties bind and unbind together:
 * once unbind has run, a provider that arrives later is not bound, and the analysis thread is shut
 * down.
 */
package tv.aldezo.speedlens.camera

import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors
import tv.aldezo.speedlens.tracking.MotionDetector
import tv.aldezo.speedlens.tracking.TrackingResult

/**
 * Binds the back camera's preview to previewView and runs each analysis frame's luminance plane
 * through one MotionDetector, delivering every TrackingResult on the main thread.
 */
class CameraController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val onTrackingResult: (TrackingResult) -> Unit,
) {
    private val detector = MotionDetector()
    private val mainExecutor = ContextCompat.getMainExecutor(context)
    /**
     * With a single thread, the detector gets frames one at a time and in arrival order when the
     * analyzer is attached through bind.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var analysis: ImageAnalysis? = null
    private var released = false

    /**
     * Reads plane 0 (Y) of a YUV frame; the image is closed whatever happens.
     */
    val analyzer = ImageAnalysis.Analyzer { image ->
        image.use {
            val plane = image.planes[0]
            val result = detector.analyze(
                buffer = plane.buffer,
                width = image.width,
                height = image.height,
                rowStride = plane.rowStride,
                pixelStride = plane.pixelStride,
                timestampNanos = image.imageInfo.timestamp,
            )
            // Only the callback moves to the main thread, so the next frame can be analyzed while
            // the callback waits.
            mainExecutor.execute { onTrackingResult(result) }
        }
    }

    fun bind() {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // unbind may run before the provider future completes, and this check stops a released
            // controller from binding the camera afterwards.
            if (released) return@addListener
            try {
                val provider = future.get()
                val newPreview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so results
                // stay current instead of queuing behind slow analysis.
                val newAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(analysisExecutor, analyzer) }
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, newPreview, newAnalysis)
                // These fields are set only after bindToLifecycle succeeds, so unbind touches only
                // use cases that were actually bound.
                cameraProvider = provider
                preview = newPreview
                analysis = newAnalysis
            } catch (error: Exception) {
                // No camera to bind (none on this device, or it is in use): no frames are reported.
                Log.w(TAG, "Camera not bound", error)
            }
        }, mainExecutor)
    }

    fun unbind() {
        released = true
        analysis?.clearAnalyzer()
        cameraProvider?.unbind(*listOfNotNull(preview, analysis).toTypedArray())
        analysisExecutor.shutdown()
    }

    private companion object {
        const val TAG = "CameraController"
    }
}
