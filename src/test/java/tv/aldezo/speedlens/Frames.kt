package tv.aldezo.speedlens

import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

/**
 * Synthetic luminance frames at 30 fps: a dark textured scene (which a pan shifts) with a bright
 * bar that moves its own width each frame, so old and new positions form one moving region.
 */
object Frames {
    const val WIDTH = 640
    const val HEIGHT = 480
    const val FRAME_NANOS = 33_333_333L
    const val BAR_WIDTH = 16

    fun luminance(vararg barX: Int, panX: Int = 0): ByteArray = ByteArray(WIDTH * HEIGHT) { index ->
        val x = index % WIDTH
        val y = index / WIDTH
        val onBar = y in 200 until 264 && barX.any { x in it until it + BAR_WIDTH }
        (if (onBar) 250 else texture((x + panX) / 8, y / 8)).toByte()
    }

    private fun texture(cellX: Int, cellY: Int): Int = ((cellX * 73_856_093) xor (cellY * 19_349_663)).mod(61)

    /** A one-plane YUV image as CameraX hands it to an analyzer; onClose counts closes. */
    fun image(bytes: ByteArray, timestampNanos: Long, onClose: () -> Unit = {}): ImageProxy {
        val plane = proxy<ImageProxy.PlaneProxy> { name ->
            when (name) {
                "getBuffer" -> ByteBuffer.wrap(bytes)
                "getRowStride" -> WIDTH
                "getPixelStride" -> 1
                else -> null
            }
        }
        val info = proxy<ImageInfo> { name -> if (name == "getTimestamp") timestampNanos else null }
        return proxy { name ->
            when (name) {
                "getPlanes" -> arrayOf(plane)
                "getWidth" -> WIDTH
                "getHeight" -> HEIGHT
                "getImageInfo" -> info
                "close" -> onClose()
                else -> null
            }
        }
    }

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answer(method.name)
        } as T
}
