/*
 * Receives discovery events that BleScanner2 forwards to every registered client, and the same
 * object identifies that client when discovery is started or stopped.
 */
package unnamed;

/**
 * Hears what a discovery finds: a device seen for the first time, a device not seen for a while,
 * and a fresh signal strength for a device already found. It is also the token that names one
 * discovery client to the stacks (sendCommand starts its discovery, onChannelAvailable ends it).
 */
public interface BleScanCallback {
    void onDeviceDiscovered(ConnectionParams connectionParams);

    void onDeviceLost(ConnectionParams connectionParams);

    void onRssiChanged(ConnectionParams connectionParams, int rssi);
}
