/*
 * Declares only a timestamp accessor for a speed reading.
 */
package unnamed;

/**
 * Speed, with the distance and time accumulated, from a fitness machine's measurements.
 */
public interface SpeedData {
    Timestamp2 getTimestamp();
}
