/*
 * Horizontal travel direction, Unknown when both gate positions coincide.
 */
package tv.aldezo.speedlens.tracking

enum class Direction {
    LeftToRight,
    RightToLeft,
    Unknown,
}
