/*
 * Extends Capability, so it can be looked up on a sensor connection like the other capabilities.
 * Adding or removing a listener only registers interest. Each reading is fetched through
 * getWheelData as one WheelRevsData that combines the revolution counts, the event time and the
 * wheel speed.
 */
package unnamed;

/**
 * Wheel revolutions of a speed sensor: the accumulated revolutions and the wheel speed.
 */
public interface WheelRevsCapability extends Capability {

    /** Without a new wheel event for this long, the speed drops to zero. */
    Duration INTERVAL = Duration.fromMillis(3000);

    /** Registered by a client; readings are polled with getWheelData. */
    interface WheelRevsListener {
    }

    /** One wheel reading. */
    interface WheelRevsData {
        long getRevs();

        long getRevCount();

        long getEventTime();

        long getDeviceRevs();

        AngularSpeed getWheelSpeed();
    }

    void addWheelListener(WheelRevsListener listener);

    void removeWheelListener(WheelRevsListener listener);

    WheelRevsData getWheelData();
}
