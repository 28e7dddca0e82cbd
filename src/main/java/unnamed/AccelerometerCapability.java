/*
 * A caller registers an AccelerometerListener through addListener and then receives each reading
 * as a Data object.
 */
package unnamed;

/**
 * Acceleration and gravity from the phone's accelerometer.
 */
public interface AccelerometerCapability extends Capability {

    /** One accelerometer reading. */
    interface Data {
    }

    /** Told of each new accelerometer reading. */
    interface AccelerometerListener {
        void onAccelerometerData(Data data);
    }

    void addListener(AccelerometerListener listener);
}
