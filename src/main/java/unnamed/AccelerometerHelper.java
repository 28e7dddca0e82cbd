/*
 * Keeps the most recent accelerometer and gravity sample and hands each new one to registered
 * listeners. Samples enter only through publishAccelerometerData, and processPacket ignores every
 * packet. publishAccelerometerData builds an AccelerometerData, stores it in accelerometerState
 * and calls each listener synchronously on the caller's thread while holding that state's lock.
 * addListener and clearListeners manage the listener set that the publish loop reads.
 */
package unnamed;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AccelerometerHelper extends BaseHelper implements AccelerometerCapability
{
    private static final Logger log = new Logger("AccelHelper");

    private final AccelerometerState accelerometerState = new AccelerometerState();

    /**
     * A CopyOnWriteArraySet, so publishing iterates over a snapshot while listeners are added or
     * cleared. Adding the same listener twice keeps one entry.
     */
    final Set<AccelerometerCapability.AccelerometerListener> listeners = new CopyOnWriteArraySet<>();


    public AccelerometerHelper(final Host host)
    {
        super(host);
    }

    /**
     * Replaces the stored sample and registers the capability on every call, all under the accelerometerState
     * lock.
     */
    public final void publishAccelerometerData(final float[] accelerometer, final float[] gravity, final long timeNs)
    {
        synchronized (accelerometerState)
        {
            // The arrays are kept as references, not copies, so writing into them after publishing
            // changes the stored and delivered sample.
            accelerometerState.data = new AccelerometerData(Timestamp2.now(), accelerometer, gravity, timeNs);

            for (AccelerometerCapability.AccelerometerListener l : listeners)
            {
                l.onAccelerometerData(accelerometerState.data);
            }

            registerCapability(CapabilityType.Accelerometer);
        }
    }


    @Override
    public final void addListener(final AccelerometerCapability.AccelerometerListener listener)
    {
        listeners.add(listener);
    }


    @Override
    protected final void clearListeners()
    {
        listeners.clear();
    }


    static final class AccelerometerData extends BaseEventData implements AccelerometerCapability.Data
    {
        private final float[] accelerometer;

        private final float[] gravity;

        private final long timeNs;

        public AccelerometerData(final Timestamp2 timestamp, final float[] accelerometer, final float[] gravity, final long timeNs)
        {
            super(timestamp);

            this.accelerometer = accelerometer;
            this.gravity = gravity;
            this.timeNs = timeNs;
        }

        @Override
        public final String toString()
        {
            return "AccelerometerData [" + Arrays.toString(accelerometer) + ", timeNs=" + timeNs + "]";
        }
    }


    static final class AccelerometerState
    {
        AccelerometerCapability.Data data;
    }

    @Override
    public final void processPacket(Packet packet)
    {
        // no-op
    }
}
