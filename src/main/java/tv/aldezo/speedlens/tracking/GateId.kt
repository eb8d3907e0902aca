/*
 * Names the two gates; a measurement needs one crossing of each.
 */
package tv.aldezo.speedlens.tracking

enum class GateId {
    A,
    B,
}
