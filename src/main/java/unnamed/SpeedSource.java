/*
 * Declares polling of the latest external speed; SpeedSample pairs a Timestamp2 with a Speed in
 * final fields set once by its constructor.
 */
package unnamed;

/**
 * Gives the latest speed measured by some other source than the device, such as the GPS.
 */
public interface SpeedSource {

    /** The latest sample, or null when there is none yet. */
    SpeedSample getSpeedSample();

    final class SpeedSample {
        public final Timestamp2 timestamp;
        public final Speed speed;

        public SpeedSample(Timestamp2 timestamp, Speed speed) {
            this.timestamp = timestamp;
            this.speed = speed;
        }
    }
}
