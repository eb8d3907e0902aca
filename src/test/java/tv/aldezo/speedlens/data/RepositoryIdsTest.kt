/*
 * Contrasts how the in-memory and SQLite measurement repositories assign ids and order recent
 * results; entity builds measurements that differ only in their creation time.
 */
package tv.aldezo.speedlens.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.aldezo.speedlens.measurement.MeasurementMode
import tv.aldezo.speedlens.measurement.SpeedUnit
import tv.aldezo.speedlens.tracking.Confidence

@RunWith(RobolectricTestRunner::class)
class RepositoryIdsTest {
    private fun entity(createdAtMillis: Long) = MeasurementEntity(
        createdAtMillis = createdAtMillis, mode = MeasurementMode.LiveTwoGate, speedValue = 10.0,
        speedUnit = SpeedUnit.MetersPerSecond, distanceMeters = 5.0, elapsedSeconds = 0.5,
        confidence = Confidence.Medium, fpsUsed = 30.0, direction = "LeftToRight", note = "",
    )

    @Test
    fun inMemoryIdsRestartAfterClearAndRecentIsNewestFirst() {
        val repository = InMemoryMeasurementRepository()
        // Ids follow save order, 1 to 3, whatever the creation times, while recent orders by
        // creation time with the newest first.
        assertEquals(listOf(1L, 2L, 3L), listOf(20L, 30L, 10L).map { repository.save(entity(it)) })
        assertEquals(listOf(30L, 20L), repository.recent(2).map { it.createdAtMillis })
        repository.clear()
        // Clearing the in-memory store resets the counter, so the next id is 1 again.
        assertEquals(1L, repository.save(entity(40L)))
    }

    @Test
    fun sqliteIdsKeepRisingAfterClear() {
        val repository = SqliteMeasurementRepository(ApplicationProvider.getApplicationContext())
        assertEquals(listOf(1L, 2L), listOf(10L, 20L).map { repository.save(entity(it)) })
        repository.clear()
        // The SQLite store keeps counting after clear, so ids 1 and 2 are not reused, and only the
        // row saved afterwards is returned.
        assertEquals(3L, repository.save(entity(30L)))
        assertEquals(listOf(3L), repository.recent().map { it.id })
    }
}
