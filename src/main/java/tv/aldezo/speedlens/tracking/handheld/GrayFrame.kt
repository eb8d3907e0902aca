/*
 * Holds an 8-bit grayscale image as row-major bytes, with its size checked so that pixels exactly
 * fills width times height.
 */
package tv.aldezo.speedlens.tracking.handheld

data class GrayFrame(
    val width: Int,
    val height: Int,
    val pixels: ByteArray,
) {
    init {
        require(width > 0 && height > 0)
        require(pixels.size == width * height)
    }

    fun value(x: Int, y: Int): Double =
        (pixels[y * width + x].toInt() and 0xFF).toDouble()
}
