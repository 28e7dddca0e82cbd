package unnamed;

/**
 * Notify client that a device has been lost by BTLE discovery
 */
final class DeviceLostTask implements Runnable {
    final BtleStack.DiscoveryHelper helper;
    final ConnectionParams device;

    DeviceLostTask(BtleStack.DiscoveryHelper helper, ConnectionParams device) {
        this.helper = helper;
        this.device = device;
    }

    @Override
    public final void run() {
        // By now the device is removed from the discovery set and its RSSI zeroed.
        helper.listener.onDeviceLost(device);
    }
}
