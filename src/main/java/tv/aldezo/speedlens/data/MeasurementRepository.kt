/*
 * Declares saving, listing up to a limit (default 100) and clearing measurements.
 */
package tv.aldezo.speedlens.data

interface MeasurementRepository {
    fun save(entity: MeasurementEntity): Long

    fun recent(limit: Int = 100): List<MeasurementEntity>

    fun clear()
}
