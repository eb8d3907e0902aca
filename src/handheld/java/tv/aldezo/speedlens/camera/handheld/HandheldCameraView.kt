/*
 * Runs an ARCore session inside a GL surface, draws the camera feed and measures how fast a
 * user-chosen ground contact point moves across a mapped horizontal plane. The UI thread drives
 * the session lifecycle through resumeCamera, pauseCamera and closeCamera. Taps cross to the GL
 * thread through an atomic slot. On each frame, onDrawFrame checks timing, reads a downscaled
 * grayscale image and re-finds the chosen patch with the tracker. It then casts a ray from that
 * pixel onto the anchored plane and passes the horizontal position to the estimator. Results go
 * back to the UI thread as HandheldState values through emit, and any loss clears the target state
 * together through resetTarget.
 */
package tv.aldezo.speedlens.camera.handheld

import android.app.Activity
import android.content.Context
import android.media.Image
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.WindowManager
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import tv.aldezo.speedlens.tracking.handheld.GrayFrame
import tv.aldezo.speedlens.tracking.handheld.GroundGeometry
import tv.aldezo.speedlens.tracking.handheld.ImagePoint
import tv.aldezo.speedlens.tracking.handheld.SelectedPatchTracker
import tv.aldezo.speedlens.tracking.handheld.Vec3
import tv.aldezo.speedlens.tracking.handheld.WorldSample
import tv.aldezo.speedlens.tracking.handheld.WorldSpeedEstimator

/**
 * Serves as its own renderer, so every GLSurfaceView.Renderer callback and every queued event runs
 * on the single GL thread.
 */
class HandheldCameraView(context: Context) :
    GLSurfaceView(context),
    GLSurfaceView.Renderer {

    /**
     * Volatile because the UI thread creates and closes the session while the GL thread reads it.
     */
    @Volatile private var session: Session? = null
    /**
     * Holds NO_TEXTURE until onSurfaceCreated builds the camera background texture.
     */
    private var textureId = NO_TEXTURE
    private var background: CameraBackground? = null
    /**
     * After ARCore reports INSTALL_REQUESTED, later calls pass false to requestInstall, so the
     * install prompt is not forced again.
     */
    private var installRequested = false
    /**
     * Written on the UI thread and read by onDrawFrame, which skips all work unless the view is
     * active and not closed.
     */
    @Volatile private var active = false
    @Volatile private var closed = false
    /**
     * Holds 1 until onSurfaceChanged reports the real surface size used for setDisplayGeometry.
     */
    private var displayWidth = 1
    private var displayHeight = 1
    private val tracker = SelectedPatchTracker()
    private val estimator = WorldSpeedEstimator()
    /**
     * Holds only the latest tap. The GL thread takes it with getAndSet(null), so a tap that comes
     * before the next frame is read replaces an earlier one.
     */
    private val tap = AtomicReference<ImagePoint?>(null)
    private var anchor: Anchor? = null
    private var plane: Plane? = null
    /**
     * Last ground point in world coordinates. It is projected into the next image to guide the
     * tracker and is cleared with the anchor and plane.
     */
    private var lastWorld: FloatArray? = null
    /**
     * Timestamp of the last processed frame in nanoseconds; 0 means none yet, which makes the
     * first dt 0.
     */
    private var lastTimestamp = 0L
    private var lastPose: Pose? = null
    /**
     * Not cleared by resetTarget, so the frame-gap check still compares against the previous image
     * after a target is lost.
     */
    private var lastImageTimestamp = 0L
    private var lastEmission = 0L
    private var lastMessage = ""
    /**
     * Sticky explanation shown while no target is locked. A new tap or clearTarget sets it back to
     * empty.
     */
    private var trackingMessage = ""
    /**
     * Set when frame processing throws; only a later successful resumeCamera clears it.
     */
    @Volatile private var failed = false

    /**
     * Always invoked on the UI thread through post, and never after closeCamera.
     */
    var onState: (HandheldState) -> Unit = {}

    init {
        setEGLContextClientVersion(2)
        // Asks to keep the EGL context, and with it the camera texture, across onPause.
        preserveEGLContextOnPause = true
        setRenderer(this)
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    /**
     * Creates and configures the session on the first successful call, then resumes it. When an
     * install is requested it returns without resuming, so the caller must call again after
     * returning to the activity. Each startup failure becomes a forced terminal state.
     */
    fun resumeCamera(activity: Activity) {
        if (closed || active) return
        try {
            if (session == null) {
                when (ArCoreApk.getInstance().requestInstall(activity, !installRequested)) {
                    ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                        installRequested = true
                        return
                    }
                    ArCoreApk.InstallStatus.INSTALLED -> Unit
                }

                val createdSession = Session(context)
                val config = Config(createdSession).apply {
                    planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
                    focusMode = Config.FocusMode.AUTO
                    depthMode = Config.DepthMode.DISABLED
                    // BLOCKING makes Session.update wait for a new camera frame. Horizontal plane
                    // finding supplies the planes used by the tap hit test.
                    updateMode = Config.UpdateMode.BLOCKING
                }
                createdSession.configure(config)
                session = createdSession
            }
            session?.resume()
            failed = false
            active = true
            // The GL thread may already run before the first resume, so onDrawFrame also waits
            // for `active` and never updates a paused session.
            super.onResume()
        } catch (_: UnavailableDeviceNotCompatibleException) {
            emit(HandheldState("Handheld tracking is not supported here. Use Video for a measured-distance estimate.", terminal = true), force = true)
        } catch (_: UnavailableUserDeclinedInstallationException) {
            emit(HandheldState("Google Play Services for AR is needed for handheld tracking. Restart to try installation again, or use Video.", terminal = true), force = true)
        } catch (_: UnavailableException) {
            emit(HandheldState("Update Google Play Services for AR, then restart the camera. Video is available without AR.", terminal = true), force = true)
        } catch (_: CameraNotAvailableException) {
            emit(HandheldState("The camera is busy. Close other camera apps, then restart.", terminal = true), force = true)
        } catch (_: SecurityException) {
            emit(HandheldState("Camera access is missing. Allow camera access in app settings, then restart.", terminal = true), force = true)
        } catch (error: Exception) {
            Log.w(TAG, "AR session startup failed", error)
            emit(HandheldState("Handheld tracking could not start. Restart the camera or use Video.", terminal = true), force = true)
        }
    }

    /**
     * Pauses the GL thread before the session. GLSurfaceView.onPause waits for the render thread,
     * so update is not called on a session that is already paused.
     */
    fun pauseCamera() {
        if (!active) return
        super.onPause()
        session?.pause()
        active = false
    }

    /**
     * Can be called more than once. Once closed, resumeCamera does nothing, and states still
     * queued by post are dropped.
     */
    fun closeCamera() {
        if (closed) return
        pauseCamera()
        closed = true
        anchor?.detach()
        anchor = null
        session?.close()
        session = null
    }

    fun clearTarget() {
        // Runs the reset on the GL thread so it cannot overlap a frame that is being processed.
        queueEvent {
            resetTarget()
            trackingMessage = ""
            emit(HandheldState("Tap a textured point where the target touches the level ground."), force = true)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a finger lift records a tap, in view pixels. All touch events are consumed.
        if (event.action == MotionEvent.ACTION_UP) {
            performClick()
            tap.set(ImagePoint(event.x.toDouble(), event.y.toDouble()))
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        background = CameraBackground().also { textureId = it.texture }
        GLES20.glClearColor(0.02f, 0.03f, 0.04f, 1.0f)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        displayWidth = width
        displayHeight = height
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val arSession = session ?: return
        if (failed || closed || !active) return

        try {
            // The display rotation is read every frame so ARCore's view transforms follow device
            // rotation.
            val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
                .rotation
            arSession.setDisplayGeometry(rotation, displayWidth, displayHeight)
            arSession.setCameraTextureNames(intArrayOf(textureId))

            val frame = arSession.update()
            // A zero timestamp is treated as no camera frame yet, so nothing is drawn or measured.
            if (frame.timestamp == 0L) return
            background?.draw(frame)
            val camera = frame.camera
            // Without camera tracking the target is always dropped. The "lost" message is set only
            // if a target had been locked.
            if (camera.trackingState != TrackingState.TRACKING) {
                val wasLocked = tracker.locked
                resetTarget()
                if (wasLocked) {
                    trackingMessage = "Phone tracking was lost. Find the ground again and tap the same target to restart."
                }
                emit(HandheldState(
                    trackingMessage.ifBlank {
                        "Move slowly over a well-lit, textured ground surface so the phone can locate itself."
                    }
                ))
                return
            }
            // Used only to choose hint text; the measurement later relies on the tapped plane, not
            // this check.
            val hasHorizontalPlane = arSession.getAllTrackables(Plane::class.java).any { detectedPlane ->
                detectedPlane.type == Plane.Type.HORIZONTAL_UPWARD_FACING &&
                    detectedPlane.trackingState == TrackingState.TRACKING &&
                    detectedPlane.subsumedBy == null
            }
            // Skips a frame already processed, so dt stays positive below.
            if (frame.timestamp == lastTimestamp) return
            // Converts nanoseconds to seconds. For example, frames 33,333,333 ns apart give dt ≈
            // 0.0333.
            val dt = if (lastTimestamp == 0L) 0.0 else (frame.timestamp - lastTimestamp) / 1_000_000_000.0
            lastTimestamp = frame.timestamp
            val previousPose = lastPose
            lastPose = camera.pose

            if (tracker.locked) {
                // While locked, a gap over 200 ms or a rotation over 0.28 rad between consecutive
                // frames ends tracking, because the patch search assumes small motion.
                if (dt > 0.200) {
                    lose("The view changed too quickly. Tap the target again.")
                    return
                }
                if (previousPose != null && rotationChange(previousPose, camera.pose) > 0.28) {
                    lose("The view changed too quickly. Tap the target again.")
                    return
                }
            }

            // The CPU image may lag the GPU frame. That frame is skipped, and a waiting state is
            // sent only while a target is locked.
            val nextImage = try {
                frame.acquireCameraImage()
            } catch (_: NotYetAvailableException) {
                if (tracker.locked) {
                    emit(HandheldState(
                        "Waiting for a camera frame; no new estimate.",
                        hasHorizontalPlane
                    ), force = false)
                }
                return
            }

            // use closes the image on every return path, which frees the buffer for later frames.
            nextImage.use { image ->
                if (tracker.locked && lastImageTimestamp != 0L &&
                    image.timestamp - lastImageTimestamp > 200_000_000L
                ) {
                    // The timestamp is stored before losing, so the next lock measures gaps from
                    // this image.
                    lastImageTimestamp = image.timestamp
                    lose("Too many camera frames were missed. Tap the target again.")
                    return
                }
                lastImageTimestamp = image.timestamp
                // Image and frame must be within 10 ms, otherwise the pixel would be paired with
                // the wrong camera pose.
                if (abs(image.timestamp - frame.timestamp) > 10_000_000L) {
                    lose("Camera timing could not be matched to phone motion. Tap again.")
                    return
                }
                val gray = image.grayFrame()
                // Ratios map gray pixels back to full image pixels. For example, 640×480
                // downscaled to 320×240 gives 2.0 on both axes.
                val scaleX = image.width.toDouble() / gray.width
                val scaleY = image.height.toDouble() / gray.height

                tap.getAndSet(null)?.let { viewTap ->
                    resetTarget()
                    trackingMessage = ""
                    // Accepts only an upward horizontal plane that is tracking, with the hit
                    // inside its polygon and between 0.5 and 30 m from the camera.
                    val hit = frame.hitTest(viewTap.x.toFloat(), viewTap.y.toFloat()).firstOrNull { hitResult ->
                        val trackable = hitResult.trackable
                        trackable is Plane &&
                            trackable.type == Plane.Type.HORIZONTAL_UPWARD_FACING &&
                            trackable.trackingState == TrackingState.TRACKING &&
                            trackable.isPoseInPolygon(hitResult.hitPose) &&
                            hitResult.distance in 0.5f..30.0f
                    }
                    if (hit == null) {
                        trackingMessage = "No mapped ground here yet. Move the phone across the level ground, then tap the target's contact point."
                    } else {
                        // Converts view pixels to full image pixels, then divides by the scale to
                        // get gray-image coordinates for the tracker.
                        val imageTap = frame.transform(Coordinates2d.VIEW, viewTap, Coordinates2d.IMAGE_PIXELS)
                        val grayPoint = ImagePoint(imageTap.x / scaleX, imageTap.y / scaleY)
                        // The plane and anchor are stored only when the tracker accepts the patch,
                        // so a lock always has a ground reference.
                        if (tracker.select(gray, grayPoint)) {
                            plane = hit.trackable as Plane
                            anchor = hit.createAnchor()
                        } else {
                            trackingMessage = "That point has too little texture or is near the edge. Tap a clear shoe or wheel at ground level."
                        }
                    }
                }

                if (!tracker.locked) {
                    emit(HandheldState(
                        trackingMessage.ifBlank {
                            if (hasHorizontalPlane) "Ground found. Tap a textured point where the target touches the level ground."
                            else "Move the phone slowly across the level ground until a surface is mapped."
                        },
                        hasHorizontalPlane
                    ))
                    return
                }

                val currentAnchor = anchor
                // If ARCore merged the plane into another, the merging plane is used instead.
                val currentPlane = plane?.let { it.subsumedBy ?: it }
                if (currentAnchor == null || currentPlane == null ||
                    currentAnchor.trackingState != TrackingState.TRACKING ||
                    currentPlane.trackingState != TrackingState.TRACKING
                ) {
                    lose("The measured ground was lost. Map the surface and tap the target again.")
                    return
                }

                // Intrinsics are in full image pixels, which is why projections divide or multiply
                // by scaleX and scaleY.
                val intrinsics = camera.imageIntrinsics
                val focal = intrinsics.focalLength
                val principal = intrinsics.principalPoint
                // Project the last world position into the downscaled image to guide the tracker.
                val predicted = lastWorld?.let { previous ->
                    val local = camera.pose.inverse().transformPoint(previous)
                    if (local[2] < -0.01f) {
                        ImagePoint(
                            ((focal[0] * local[0] / -local[2]) + principal[0]) / scaleX,
                            ((principal[1] - (focal[1] * local[1] / -local[2])) / scaleY)
                        )
                    } else {
                        null
                    }
                }

                // A null match ends tracking rather than switching to another patch.
                val match = tracker.update(gray, predicted)
                if (match == null) {
                    lose("Target lost or ambiguous. Tap the same target to restart; another object will not be chosen automatically.")
                    return
                }
                val fullImagePoint = ImagePoint(match.point.x * scaleX, match.point.y * scaleY)
                // Camera-space ray through the matched pixel, rotated into world space below.
                val ray = floatArrayOf(
                    ((fullImagePoint.x - principal[0]) / focal[0]).toFloat(),
                    (-(fullImagePoint.y - principal[1]) / focal[1]).toFloat(),
                    -1f
                )
                val worldRay = camera.pose.rotateVector(ray)
                // The plane passes through the anchor, and its normal is the anchor's local up
                // axis rotated into world space. A null result stops the measurement.
                val world = GroundGeometry.intersect(
                    origin = camera.pose.translation.toVec(),
                    ray = worldRay.toVec(),
                    planeOrigin = currentAnchor.pose.translation.toVec(),
                    normal = currentAnchor.pose.rotateVector(floatArrayOf(0f, 1f, 0f)).toVec()
                )
                if (world == null) {
                    lose("The ground angle or range is too uncertain. Move closer and tap again.")
                    return
                }
                val worldFloat = world.toArray()
                // The hit must stay inside the plane's mapped polygon, not just on its infinite
                // extension.
                if (!currentPlane.isPoseInPolygon(Pose.makeTranslation(worldFloat))) {
                    lose("The target left the mapped surface. Map more ground and tap again.")
                    return
                }
                lastWorld = worldFloat

                // Anchor-local coordinates with y set to 0 make the estimator see only horizontal
                // motion on the plane.
                val local = currentAnchor.pose.inverse().transformPoint(worldFloat).toVec()
                val horizontalVelocity = estimator.add(
                    WorldSample(
                        timestampNanos = frame.timestamp,
                        position = Vec3(local.x, 0.0, local.z),
                        quality = match.quality
                    )
                )
                // Normalized view coordinates outside 0..1 mean the point is off screen.
                val display = frame.transform(Coordinates2d.IMAGE_PIXELS, fullImagePoint, Coordinates2d.VIEW_NORMALIZED)
                val visible = display.x in 0.0..1.0 && display.y in 0.0..1.0
                if (!visible) {
                    lose("The target left the view. Tap it again when visible.")
                    return
                }
                // The estimate stays null while the estimator has too few samples.
                // worldMovementMeters receives the straight-line distance from the camera to the
                // ground point.
                emit(HandheldState(
                    message = if (horizontalVelocity != null) {
                        "Estimated speed on the mapped level ground. Keep following the selected contact point."
                    } else {
                        "Following your target. Keep its ground contact visible while samples build."
                    },
                    centered = true,
                    visiblePoint = display,
                    estimate = horizontalVelocity,
                    trackedSharpness = match.quality,
                    worldMovementMeters = world.minus(camera.pose.translation.toVec()).length()
                ))
            }
        } catch (_: CameraNotAvailableException) {
            // failed blocks further frames until resumeCamera runs again.
            failed = true
            resetTarget()
            emit(HandheldState("The camera became unavailable. Restart the camera.", terminal = true), force = true)
        } catch (error: Exception) {
            Log.w(TAG, "AR frame processing failed", error)
            failed = true
            resetTarget()
            emit(HandheldState("Tracking was interrupted. Restart the camera before measuring again.", terminal = true), force = true)
        }
    }

    /**
     * Forced emit, and the reason stays as trackingMessage, so later unlocked frames keep showing
     * it.
     */
    private fun lose(reason: String) {
        resetTarget()
        trackingMessage = reason
        emit(HandheldState(reason), force = true)
    }

    /**
     * Clears only target state; the frame and image timestamps and the last pose remain.
     */
    private fun resetTarget() {
        tracker.reset()
        estimator.reset()
        anchor?.detach()
        anchor = null
        plane = null
        lastWorld = null
    }

    /**
     * Drops only unforced states that carry an estimate and repeat the last message within 100 ms.
     * For example, two such states 60 ms apart send only the first; states without an estimate
     * always pass.
     */
    private fun emit(value: HandheldState, force: Boolean = false) {
        val now = SystemClock.elapsedRealtimeNanos()
        if (!force && value.estimate != null &&
            value.message == lastMessage &&
            now - lastEmission <= 100_000_000L
        ) return
        lastEmission = now
        lastMessage = value.message
        // Stamps the state with emit time, then hands it to the UI thread.
        post { if (!closed) onState(value.copy(timestampNanos = now)) }
    }

    /**
     * Thin wrapper around transformCoordinates2d for a single point.
     */
    private fun Frame.transform(
        from: Coordinates2d,
        point: ImagePoint,
        to: Coordinates2d
    ): ImagePoint {
        val output = FloatArray(2)
        transformCoordinates2d(from, floatArrayOf(point.x.toFloat(), point.y.toFloat()), to, output)
        return ImagePoint(output[0].toDouble(), output[1].toDouble())
    }

    /**
     * Samples plane 0, the luma plane of ARCore's YUV_420_888 image, taking the top-left pixel of
     * each factor×factor block. factor = ceil(longest side / 320), at least 1, so 1920×1080 gives
     * 6 and a 320×180 frame. Absolute get leaves the buffer position unchanged.
     */
    private fun Image.grayFrame(): GrayFrame {
        val factor = max(1, ceil(maxOf(width, height) / 320.0).toInt())
        val outputWidth = width / factor
        val outputHeight = height / factor
        val output = ByteArray(outputWidth * outputHeight)
        val plane = planes[0]
        val buffer = plane.buffer
        val startPosition = buffer.position()
        for (y in 0 until outputHeight) {
            for (x in 0 until outputWidth) {
                val sourceIndex = startPosition + (y * factor * plane.rowStride) + (x * factor * plane.pixelStride)
                output[(y * outputWidth) + x] = buffer.get(sourceIndex)
            }
        }
        return GrayFrame(outputWidth, outputHeight, output)
    }

    /**
     * Angle between two orientations: 2·acos(|q1·q2|). abs treats q and −q as the same rotation,
     * and the clamp absorbs rounding. For example, a dot of 0.99 gives about 0.283 rad, just over
     * the 0.28 limit.
     */
    private fun rotationChange(first: Pose, second: Pose): Double {
        val a = first.rotationQuaternion
        val b = second.rotationQuaternion
        val cosine = a.indices.sumOf { a[it].toDouble() * b[it].toDouble() }
        return 2.0 * kotlin.math.acos(abs(cosine).coerceIn(0.0, 1.0))
    }

    private companion object {
        const val TAG = "SpeedLensAR"
        /**
         * Marks that onSurfaceCreated has not yet supplied a camera texture.
         */
        const val NO_TEXTURE = -1
    }
}
