/*
 * Posted to a discovery helper's handler after a repeat sighting; it reads the device's RSSI when
 * it runs, not when it was posted.
 */
package unnamed;

/**
 * Update device RSSI while discovering
 */
final class DeviceUpdateTask implements Runnable {
    final BtleStack.DiscoveryHelper helper;
    final BtleConnectionParams device;

    DeviceUpdateTask(BtleStack.DiscoveryHelper helper, BtleConnectionParams device) {
        this.helper = helper;
        this.device = device;
    }

    @Override
    public final void run() {
        helper.listener.onRssiChanged(device, device.getRssi());
    }
}
