/*
 * Checks the unit value types against hand-worked numbers: each factory scales its input into the
 * type's base unit, and getters scale it back. Duration holds arithmetic, clock helpers and a
 * bracket-token formatter, while Timestamp2, WFTimestamp3 and MovingAverage turn a stream of
 * readings into elapsed times or a windowed mean. Tests that touch a live clock assert only a
 * range, since real time moves while they run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreUnitsTest {

    @Test
    public void unitsConvertToTheirBaseUnits() {
        // A 100 % grade rises one unit per unit of run, and atan(1) is 45 degrees, so both
        // factories must give equal Angle values.
        assertEquals(Angle.ofDegrees(45), Angle.fromGradePercent(100));
        assertEquals(1.5, Distance.ofMillimeters(1500).meters, 1e-9);
        assertEquals(2500.0, Energy.fromKilojoules(2.5).joules, 1e-9);
        assertEquals(101325.0, Pressure.fromHectopascals(1013.25).pascals, 1e-9);
        assertEquals(1013.25, Pressure.fromPascals(101325).getHectopascals(), 1e-9);
        // 7200 per hour over 60 minutes is 120 per minute; the next line checks that the two
        // factories also compare equal.
        assertEquals(120.0, FlowRate.fromPerHour(7200).getPerMinute(), 1e-9);
        assertEquals(FlowRate.fromPerMinute(120), FlowRate.fromPerHour(7200));
        // 2π meters taken as a circumference gives a radius of 2π / 2π = 1.
        assertEquals(1.0, AngularRadius.fromDistance(Distance.ofMeters(2 * Math.PI)).radius, 1e-9);
        // Ten fractional bits scale by 1024, so 1.5 becomes 1536; eleven bits scale by 2048,
        // giving 3072.
        assertEquals(1536, FixedPointUnits.toFixedPoint10(new BigDecimal("1.5")));
        assertEquals(3072, FixedPointUnits.toFixedPoint11(new BigDecimal("1.5")));
    }

    @Test
    public void flowRateIntegratesTrapezoids() {
        // Trapezoid over a 500 ms step: the mean of 4 and 2 is 3, and 3 × 0.5 s gives 1.5. A
        // negative step flips the sign instead of failing.
        assertEquals(1.5, FlowRate.integrateStep(4, 2, 500), 1e-9);
        assertEquals(-1.5, FlowRate.integrateStep(4, 2, -500), 1e-9);
    }

    @Test
    public void durationsFormatAndConvert() {
        assertEquals(90000, Duration.fromMinutes(1.5).millis);
        // 1.9999 s truncates to 1999 ms rather than rounding up to 2000.
        assertEquals(1999, Duration.fromSeconds(1.9999).millis);
        // 3723456 ms splits into 3600000 + 120000 + 3000 + 456; fields that are zero are left out
        // of the text, except that zero itself prints as 0ms.
        assertEquals("1h2m3s456ms", Duration.fromMillis(3723456).toString());
        assertEquals("0ms", Duration.ZERO.toString());
        assertEquals("1m", Duration.MINUTE.toString());
        // Bounded fields ([H], [mm], [ss], [xxx]) mix with running totals: [M] is all 62 minutes,
        // [S] all 3723 seconds, and [xx] gives hundredths, 45 for 456 ms.
        assertEquals("0 1:02:03.456 62m 3723s 45",
                Duration.format(3723456, "[D] [H]:[mm]:[ss].[xxx] [M]m [S]s [xx]"));
        // [MM] is not capped at an hour, so 125 minutes stay 125, while seconds pad to two digits.
        assertEquals("125:07", Duration.format(125 * 60000 + 7000, "[MM]:[ss]"));
    }

    @Test
    public void timestampsGiveElapsedTimes() {
        final Timestamp2 start = Timestamp2.fromSeconds(90);
        final Timestamp2 end = Timestamp2.fromMillis(0);
        // The start lies after the end here, yet between() still gives a positive 90000 ms and is
        // symmetric in its arguments.
        assertEquals(90000, Duration.between(start, end).millis);
        assertEquals(Duration.between(end, start), Duration.between(start, end));
        assertEquals(1, start.compareTo(end));
        assertEquals(90.0, start.getSeconds(), 1e-9);
        // This reads the wall clock, so only a range is asserted: at least the 5000 ms set back,
        // with slack for a slow run.
        final long elapsed = Timestamp2.fromMillis(System.currentTimeMillis() - 5000).elapsedMillis();
        assertTrue(elapsed >= 5000 && elapsed < 60000);
        // hasElapsed measures from a monotonic reading: zero has always passed, and a whole minute
        // cannot pass within the test.
        final long up = Duration.monotonicMillis();
        assertTrue(Duration.hasElapsed(up, 0));
        assertFalse(Duration.hasElapsed(up, 60000));
    }

    @Test(expected = IllegalArgumentException.class)
    public void millisSinceRejectsAFutureUpTime() {
        // An up time one minute in the future must throw instead of giving a negative span.
        Duration.millisSince(Duration.monotonicMillis() + 60000);
    }

    @Test
    public void deviceTimeFollowsTheRollingTickCounter() {
        final WFTimestamp3 time = new WFTimestamp3("1234");
        final long t0 = 1000000;
        // The first value has no predecessor, so the device time starts at the system time given.
        assertTrue(time.update(65000, t0));
        assertEquals(t0, time.currentDeviceTimeMs);

        // 65000 -> 200 wraps to 736 ticks of 1/1024 s: 719 ms.
        assertTrue(time.update(200, t0 + 700));
        assertEquals(t0 + 719, time.currentDeviceTimeMs);
        assertEquals(719, time.deltaMs);

        // Rounding follows the tick total: 1024 more ticks land exactly one second later.
        assertTrue(time.update(1224, t0 + 1700));
        assertEquals(t0 + 1719, time.currentDeviceTimeMs);
        // The same tick value a second time reports no change.
        assertFalse(time.update(1224, t0 + 1800));

        // After more than 64 s without a value the device time restarts from the system time.
        time.update(5000, t0 + 70000);
        // 65536 ticks of 1/1024 s span exactly 64 s, one full wrap of the counter.
        assertEquals(t0 + 70000, time.currentDeviceTimeMs);
    }

    @Test
    public void movingAverageKeepsOnlyItsWindow() {
        final MovingAverage average = new MovingAverage(Duration.fromSeconds(10));
        // With no samples yet, the average reads 1.0.
        assertEquals(1.0, average.getAverage(), 1e-9);
        average.add(0, 10).add(5000, 20);
        assertEquals(15.0, average.getAverage(), 1e-9);
        assertEquals(5000, average.getSpan());
        // At 12000 ms the 10 s window no longer holds the sample at 0, so only 20 and 30 remain,
        // with mean 25.
        average.add(12000, 30);
        assertEquals(25.0, average.getAverage(), 1e-9);
        average.addGap(1000);
        // The numbers fit a zero sample 1000 ms after the last one: (20 + 30 + 0) / 3, spanning
        // 13000 − 5000 = 8000 ms.
        assertEquals(50.0 / 3, average.getAverage(), 1e-9);
        assertEquals(8000, average.getSpan());
    }
}
