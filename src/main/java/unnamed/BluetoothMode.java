/*
 * Integer constants naming how GattClient2 links to its device; the private constructor prevents
 * any instance.
 */
package unnamed;

/**
 * How GattClient2 reaches its device: not decided yet, over Bluetooth LE, or over classic
 * Bluetooth on a phone without LE.
 */
final class BluetoothMode {
    static final int UNKNOWN = 0;
    static final int BLE = 1;
    static final int CLASSIC = 2;

    private BluetoothMode() {
    }
}
