/*
 * Travel directions, each with a display label; Mixed means the movement is too small to classify.
 */
package tv.aldezo.speedlens.tracking

enum class AutoDirection(val label: String) {
    LeftToRight("Left to right"),
    RightToLeft("Right to left"),
    Up("Up"),
    Down("Down"),
    Mixed("Mixed")
}
