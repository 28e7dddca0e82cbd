/*
 * Covers how run data accumulates: the Integrator turns rate samples over time into an event
 * total, and the RunDataHandler turns footpod packets into capabilities. The handler reports each
 * new capability to its host, and the host stub records them in order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Capability.CapabilityType;

@RunWith(RobolectricTestRunner.class)
public class CoreRunDataTest {

    @Test
    public void integratorCountsEventsFromSampledRates() {
        final Integrator steps = new Integrator(Integrator.RateType.PER_MINUTE, 60, 0);
        assertEquals(60.0, steps.getAvgRate(), 1e-9);
        // The two rates are averaged: (60 + 120) / 2 = 90 per minute over 1 s gives 1.5 events,
        // and 1.5 events over 1/60 minute is an average of 90.
        steps.addSample(120, 1000);
        assertEquals(1.5, steps.accumulatedEvents, 1e-9);
        assertEquals(90.0, steps.getAvgRate(), 1e-9);
        assertEquals(1000, steps.getElapsedMs());

        final Integrator metres = new Integrator(Integrator.RateType.PER_SECOND, 2, 1000);
        // (2 + 4) / 2 = 3 per second over the 2000 ms since the start time at 1000 gives 6 events.
        metres.addSample(4, 3000);
        assertEquals(6.0, metres.accumulatedEvents, 1e-9);
        assertEquals(3.0, metres.getAvgRate(), 1e-9);
    }

    @Test
    public void footpodReadingsRegisterTheirCapabilitiesWithTheDevice() {
        final List<CapabilityType> registered = new ArrayList<>();
        final RunDataHandler handler = new RunDataHandler(new BaseHelper.Host() {
            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public Capability getCapability(CapabilityType consumerType) {
                return null;
            }

            @Override
            public ProductType getMode() {
                return ProductType.GENERIC_FOOTPOD;
            }

            @Override
            public void onCapabilityRegistered(CapabilityType capability) {
                registered.add(capability);
            }
        });

        handler.processPacket(new RscmPacket(1000).setSpeedMps(2.0));
        // A battery packet registers no run capability.
        handler.processPacket(new BatteryLevelPacket(50));
        // The added cadence, distance and time fields register three more capabilities, after the
        // speed from the first packet.
        handler.processPacket(new RscmPacket(3000).setSpeedMps(4.0).setCadenceRpm(180)
                .setTotalDistance1_10m(100).setTime(50));
        // Runs the tasks posted to the main looper, which the assertions depend on.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(CapabilityType.RunSpeed, CapabilityType.RunStepRate,
                CapabilityType.RunDistance, CapabilityType.RunSteps), registered);
        // The handler's own set equals the registered ones, each reported once.
        assertEquals(new HashSet<>(registered), new HashSet<>(handler.getCapabilities()));
    }
}
