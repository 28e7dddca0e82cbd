/*
 * Turns environment packets into temperature and pressure records and, when pressure is present,
 * into elevation records. Each DWE_Packet is handled under the environmentState lock: first the
 * environment record is stored and posted to its listeners, then the Environment capability is
 * registered. When the packet has pressure, an altitude is then derived against a standard
 * pressure. That standard pressure is read once from SharedPreferences and cached in
 * environmentState. Listener callbacks go through a dispatcher obtained with ofMainLooper rather
 * than the base handler.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CopyOnWriteArraySet;

public class EnvironmentHelper extends BaseHelper implements ElevationCapability, EnvironmentCapability
{
    private static final Logger log = new Logger("DWE_Helper");

    /**
     * Separate sets for the two capabilities. Adding a listener twice keeps one copy.
     */
    final CopyOnWriteArraySet<ElevationListener> elevationListeners = new CopyOnWriteArraySet<>();
    final CopyOnWriteArraySet<EnvironmentListener> environmentListeners = new CopyOnWriteArraySet<>();
    private final EnvironmentState environmentState = new EnvironmentState();
    /**
     * Used instead of the base handler for every listener callback in this class.
     */
    protected final MainLooperWorker dispatcher;

    /**
     * Private store named DWE_Helper; it holds standardPressure as a decimal string.
     */
    private final SharedPreferences preferences;

    static final class ElevationRecord extends BaseEventData implements ElevationData {
        /**
         * Construct Elevation record
         * @param timestamp The event timestamp
         * @param elevation The altitude
         */
        public ElevationRecord(final Timestamp2 timestamp, final Distance elevation)
        {
            super(timestamp);
            this.altitude = elevation;
        }

        @Override
        public final String toString()
        {
            return "ElevationData [" + this.altitude + " " + this.timestamp.millis + "]";
        }

        private final Distance altitude;
    } /* class ElevationRecord */

    static final class EnvironmentRecord extends BaseEventData implements EnvironmentData {
        /**
         * Construct Environment record.
         * @param timestamp The event timestamp
         * @param temperature The temperature in deg C
         * @param pressure The pressure in pascals
         */
        public EnvironmentRecord(final Timestamp2 timestamp, final Temperature temperature, final Pressure pressure)
        {
            super(timestamp);
            this.temperature = temperature;
            this.pressure = pressure;
        }

        @Override
        public final String toString()
        {
            return "EnvironmentData [tempe=" + this.temperature + " pressure=" + this.pressure + " "+
                this.timestamp.millis + "]";
        }

        private final Temperature temperature;
        private final Pressure pressure;
    } // class EnvironmentRecord

    /**
     * Latest environment and elevation records, plus the cached standard pressure, which stays
     * null until getStandardPressure first runs.
     */
    static final class EnvironmentState
    {
        EnvironmentData environment;
        ElevationData elevation;
        Pressure pressure;
    } // class EnvironmentState

    /** Create a new Temperature, Pressure and Environment Helper */
    public EnvironmentHelper(final Context context, final Host host)
    {
        super(host);
        this.dispatcher = MainLooperWorker.ofMainLooper("DWE_Helper");
        // MODE_PRIVATE keeps the file readable only by this app.
        this.preferences = context.getSharedPreferences("DWE_Helper", Context.MODE_PRIVATE);
    }

    @Override
    public final void processPacket(final Packet packet)
    {
        // Only DWE_Packet is handled; any other type passes through the switch without effect.
        switch (packet.type) {
        case DWE_Packet:
            synchronized (this.environmentState)
            {
                final EnvironmentPacket reading = (EnvironmentPacket) packet;
                final Timestamp2 devtime = reading.deviceTime;
                // Each value stays null when the packet lacks that field, so a record can carry a
                // null temperature or pressure.
                Temperature temperature = null;
                Pressure pressure = null;

                if (reading.temperature != null) {
                    temperature = Temperature.fromCelsius(reading.temperature);
                }
                if (reading.pressure != null) {
                    pressure = Pressure.fromPascals(reading.pressure);
                }

                // The record is stamped with the device time from the packet, not with the time it
                // arrived.
                this.environmentState.environment = new EnvironmentRecord(devtime, temperature, pressure);
                // The runnable captures this exact record, so a later packet that replaces
                // environment before the post runs does not change what listeners get.
                final EnvironmentData data = this.environmentState.environment;
                log.verbose("notifyEnvironmentData", data);
                if (!this.environmentListeners.isEmpty()) {
                    this.dispatcher.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (final EnvironmentListener listener : environmentListeners)
                                {
                                    listener.onEnvironmentData(data);
                                } // for()
                            } // run()
                        }); // post()
                } // if()
                // Called for every packet, but the base class reports the type to the host only on
                // the first registration.
                registerCapability(CapabilityType.Environment);

                // Step 2: compute altitude, if we have a pressure reading
                if (pressure != null) {
                    // getStandardPressure locks environmentState again; Java monitors are reentrant, so
                    // this does not block.
                    final Distance altitude = BarometricFormula.altitudeFromPressures(pressure, getStandardPressure());

                    // Replaced only when pressure is present; a packet without pressure leaves the
                    // previous elevation in place.
                    this.environmentState.elevation = new ElevationRecord(devtime, altitude);
                    final ElevationData elevation = this.environmentState.elevation;
                    log.verbose("notifyElevationData", elevation);
                    if (!this.elevationListeners.isEmpty()) {
                        this.dispatcher.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    for (final ElevationListener listener : EnvironmentHelper.this.elevationListeners)
                                    {
                                        listener.onElevationData(elevation);
                                    } // for()
                                } // run()
                            }); // post()
                    } // if()
                    // Elevation is registered only once a packet has carried pressure.
                    registerCapability(CapabilityType.Elevation);
                } // if()
            } // sync()
            break;
        } // switch()
    } // processPacket

    /**
     * Loads lazily; once the value is cached, this method never reads the preference again.
     */
    private Pressure getStandardPressure() {
        synchronized (this.environmentState) {
            if (this.environmentState.pressure == null) {
                // When the key is absent, the sea-level constant, in pascals, is used as the
                // default string.
                final String pressureStr = this.preferences.getString(
                    "standardPressure", Double.toString(BarometricFormula.SEA_LEVEL_PRESSURE.pascals));
                // A stored string such as "100800" becomes 100800 Pa. A value that is not a number
                // makes parseDouble throw NumberFormatException, out of processPacket.
                final double pressurePascals = Double.parseDouble(pressureStr);
                this.environmentState.pressure = Pressure.fromPascals(pressurePascals);
            } // if()

            return this.environmentState.pressure;
        } // sync()
    } // getStandardPressure()

    @Override
    public final void addListener(final EnvironmentListener listener)
    {
        this.environmentListeners.add(listener);
    }

    @Override
    public final void addListener(final ElevationListener listener)
    {
        this.elevationListeners.add(listener);
    }

    @Override
    public final void clearListeners()
    {
        // Removes only the listeners; the last environment and elevation records and the cached
        // pressure stay.
        this.environmentListeners.clear();
        this.elevationListeners.clear();
    } // clearListeners()
}
