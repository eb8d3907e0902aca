/*
 * One crossing event: which gate, when, and the gate's horizontal position.
 */
package tv.aldezo.speedlens.tracking

data class GateCrossing(
    val gateId: GateId,
    val timestampNanos: Long,
    val xFraction: Float,
)
