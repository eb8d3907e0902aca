/*
 * Keeps measurements in a process-local list, handing out increasing ids on save and resetting the
 * counter on clear.
 */
package tv.aldezo.speedlens.data

class InMemoryMeasurementRepository : MeasurementRepository {
    private val measurements = mutableListOf<MeasurementEntity>()
    private var nextId = 1L

    override fun save(entity: MeasurementEntity): Long {
        // The entity's own id is replaced; saves get 1, 2, 3 and so on until clear.
        val id = nextId++
        measurements += entity.copy(id = id)
        return id
    }

    override fun recent(limit: Int): List<MeasurementEntity> {
        return measurements.sortedByDescending { it.createdAtMillis }.take(limit)
    }

    override fun clear() {
        measurements.clear()
        nextId = 1L
    }
}
