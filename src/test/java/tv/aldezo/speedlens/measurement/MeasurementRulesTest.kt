/*
 * Checks the speed arithmetic: SpeedCalculator's units and input checks, feet and metre
 * conversion, and the manual two-gate calculation in ManualGateAnalysisViewModel, including the
 * IllegalArgumentException message each one raises.
 */
package tv.aldezo.speedlens.measurement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import tv.aldezo.speedlens.tracking.Confidence
import tv.aldezo.speedlens.videoanalysis.ManualGateAnalysisViewModel

class MeasurementRulesTest {
    /**
     * Runs the block, fails unless it throws IllegalArgumentException, and returns that
     * exception's message for comparison.
     */
    private fun message(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun speedCalculatorGivesAllUnitsAndRefusesNonPositiveInputs() {
        val speed = SpeedCalculator.calculate(100.0, 10.0)
        assertEquals(10.0, speed.valueFor(SpeedUnit.MetersPerSecond), 1e-9)
        assertEquals(36.0, speed.valueFor(SpeedUnit.KilometersPerHour), 1e-9)
        // 10 m/s is 36 km/h and about 22.369 mph, since one mile per hour is 0.44704 m/s.
        assertEquals(22.369, speed.valueFor(SpeedUnit.MilesPerHour), 1e-3)
        assertEquals("Distance must be greater than zero.", message { SpeedCalculator.calculate(0.0, 1.0) })
        // A NaN elapsed time is refused with the same message as a non-positive one.
        assertEquals("Elapsed time must be greater than zero.", message { SpeedCalculator.calculate(1.0, Double.NaN) })
    }

    @Test
    fun unitConverterGoesBothWays() {
        assertEquals(3.048, UnitConverter.distanceToMeters(10.0, DistanceUnit.Feet), 1e-12)
        assertEquals(10.0, UnitConverter.metersToDistance(3.048, DistanceUnit.Feet), 1e-12)
        assertEquals(7.5, UnitConverter.distanceToMeters(7.5, DistanceUnit.Meters), 0.0)
        assertEquals(7.5, UnitConverter.metersToDistance(7.5, DistanceUnit.Meters), 0.0)
    }

    @Test
    fun manualGatesWorkInEitherOrderAndRefuseMissingInputs() {
        val model = ManualGateAnalysisViewModel()
        // Millisecond timestamps given in reverse order still give 250 ms, and 5 m over 0.25 s is
        // 20 m/s.
        val backwards = model.calculate(5.0, 2300L, 2050L)
        assertEquals(0.25, backwards.elapsedSeconds, 1e-9)
        assertEquals(20.0, backwards.speed.metersPerSecond, 1e-9)
        assertEquals(Confidence.High, backwards.confidence)
        // The same distance over 50 ms is scored Medium instead of High.
        assertEquals(Confidence.Medium, model.calculate(5.0, 1000L, 1050L).confidence)

        assertEquals("Both gate timestamps are required.", message { model.calculate(5.0, 1000L, null) })
        assertEquals("Distance must be greater than zero.", message { model.calculate(0.0, 1000L, 2000L) })
        assertEquals("Elapsed time must be greater than zero.", message { model.calculate(5.0, 1000L, 1000L) })
    }
}
