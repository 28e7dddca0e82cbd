/*
 * Turns pressure readings into pressure and elevation samples and passes each one to listeners.
 * Readings arrive either from publishPressure directly or from DWE_Packet packets in
 * processPacket, which converts pascals to hectopascals first. publishPressure works under the
 * barometerState lock: it derives both elevations, stores the sample, registers the capability and
 * calls every listener synchronously on the caller's thread.
 */
package unnamed;

import android.hardware.SensorManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BarometerHelper extends BaseHelper implements PressureCapability
{
    private static final Logger log = new Logger("BaromHelper");

    private final BarometerState barometerState = new BarometerState();

    /**
     * Copy-on-write, so the synchronous listener loop in publishPressure sees a snapshot while
     * listeners are added or cleared.
     */
    final Set<PressureCapability.PressureListener> listeners = new CopyOnWriteArraySet<>();


    public BarometerHelper(final Host host)
    {
        super(host);
    }

    /**
     * Elevation is computed twice: against the standard sea-level reference, and against
     * barometerState.pressure when that is set. Without it, the calibrated elevation is null.
     */
    public final void publishPressure(final double pressureHectopascals, final long timeNs)
    {
        synchronized (barometerState)
        {
            // SensorManager.getAltitude gives meters from a reference pressure and the measured
            // one, both in hectopascals. A reading equal to the reference gives 0 m, and lower
            // readings give positive heights. Both values are narrowed to float for that call.
            final double elevation = SensorManager.getAltitude((float) BarometricFormula.SEA_LEVEL_PRESSURE.getHectopascals(), (float) pressureHectopascals);

            final Distance calibratedElevation;
            if (barometerState.pressure != null)
                calibratedElevation = Distance.ofMeters(SensorManager.getAltitude((float) barometerState.pressure.getHectopascals(), (float) pressureHectopascals));
            else
                calibratedElevation = null;

            // The sample replaces the previous one; only the latest is kept in
            // barometerState.data.
            barometerState.data = new PressureData(Timestamp2.now(), Pressure.fromHectopascals(pressureHectopascals),
                                           Distance.ofMeters(elevation), calibratedElevation, timeNs);

            registerCapability(CapabilityType.PressureCapability);

            final PressureCapability.Data data = barometerState.data;
            log.verbose("notifyPressureData", data);
            for (PressureCapability.PressureListener l : listeners)
            {
                l.onPressureData(data);
            }
        }
    }


    @Override
    public final void addListener(final PressureCapability.PressureListener listener)
    {
        listeners.add(listener);
    }


    @Override
    protected final void clearListeners()
    {
        listeners.clear();
    }


    static final class PressureData extends BaseEventData implements PressureCapability.Data
    {
        private final Pressure pressure;

        private final Distance stdElev;

        private final Distance calibElev;

        private final long timeNs;

        public PressureData(final Timestamp2 timestamp, final Pressure pressure, final Distance stdElev, final Distance calibElev, final long timeNs)
        {
            super(timestamp);

            this.pressure = pressure;
            this.stdElev = stdElev;
            this.calibElev = calibElev;
            this.timeNs = timeNs;
        }

        @Override
        public final String toString()
        {
            return "PressureCapabilityData [pressure=" + pressure + ", stdElev=" + stdElev + ", calibElev=" + calibElev + "]";
        }
    }


    static final class BarometerState
    {
        /**
         * Reference pressure for the calibrated elevation, read under the barometerState lock on
         * each publish.
         */
        Pressure pressure;

        PressureCapability.Data data;
    }

    @Override
    public final void processPacket(Packet packet)
    {
        switch (packet.type)
        {
            case DWE_Packet:
            {
                final EnvironmentPacket response = (EnvironmentPacket) packet;
                // A packet with no pressure value is skipped. The sample's time is System.nanoTime
                // at receipt, a monotonic clock, not a device time.
                final Double pa = response.pressure;
                if (pa != null)
                {
                    final long timeNs = System.nanoTime();
                    final double hPa = Pressure.pascalsToHectopascals(pa.doubleValue());
                    publishPressure(hPa, timeNs);
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }
}
