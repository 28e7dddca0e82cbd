/*
 * Listener for power readings, with a nested data type that gives a timestamp and a Power value.
 */
package unnamed;

/**
 * Told of each new power reading of a device.
 */
public interface PowerListener {

    void onPowerData(PowerData2 data);

    /** Power, with the energy and time accumulated, from a fitness machine's measurements. */
    interface PowerData {
        Timestamp2 getTimestamp();

        Power getPower();
    }
}
