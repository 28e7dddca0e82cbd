/*
 * Drives Bluetooth LE device discovery for the channel layer. It starts the SDK-specific scanner,
 * merges each scan result into a shared DiscoveryState, and reports discoveries, RSSI updates and
 * losses to its ChannelCallbacks through a helper's handler. Every access to DiscoveryState here
 * locks on that object, and a non-null helper is what marks discovery as active, so results
 * arriving after a stop are ignored. While discovering, a polling task cycles the scanner off and
 * on and expires devices not heard from for 20 seconds. A Bluetooth state listener stops discovery
 * and interrupts BLE connections when the adapter turns off, and configureChannels starts or stops
 * the whole process.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BtleStack extends AntChannelPccBase
{
    // ============================================================================================

    final static Logger LOG = new Logger("BTLEStack");

    // ============================================================================================

    private final BtleScanner scanner;
    private final DelayedTask discoveryPoller;
    private final DiscoveryState discoveryState;
    private final BluetoothStateListener stateListener;
    private final BtleScanner.ScanHost scanHost;
    /**
     * Tracks the binding to an external discovery service; its context field doubles as the bound
     * flag, and devices it reports are fed into onDiscoveryResult.
     */
    private final TimexChecker serviceConnector;

    /**
     * scanHost is built first and the scanner last, because create() keeps the host it is given.
     * The state listener is started here, so Bluetooth state changes are handled from construction
     * until shutdown().
     */
    public BtleStack(Context context, AntChannelPccBase.ChannelCallbacks callback) {
        super(context, callback);
        scanHost = new BtleScanner.ScanHost() {
            @Override
            public final void onScanResult2(String name, BluetoothDevice result, int rssi, AntSensors.BleDeviceKind kind, BtleAdvData advData) {
                onDiscoveryResult(name, result, rssi, kind, advData);
            }

            @Override
            public final Context getContext() {
                return BtleStack.this.context;
            }
        };
        // Each poll drives the scanner stop/restart cycle and then expires silent devices, all
        // while holding the discoveryState lock so it cannot interleave with result merging or a
        // stop.
        discoveryPoller = DelayedTask.create(1000, "BTLEStack.Discovery", new Runnable() {
            @Override
            public final void run() {
                synchronized (discoveryState) {
                    // A poll with no helper means discovery was stopped while the poller was still
                    // running; it is only logged.
                    if (discoveryState.helper == null) {
                        LOG.error("onDiscoveryPoll unexpected poll while NOT discovering");
                    }
                    else {
                        // periodically stop and restart the scan
                        long stage = discoveryPoller.getStage();
                        // The scan is stopped at stage 18 and restarted at stage 20, leaving the
                        // scanner idle in between; reset() is called after the restart, whether or
                        // not it succeeded, so the cycle can begin again.
                        if (stage == 18L) {
                            LOG.debug("onDiscoveryPoll discovery sleeping");
                            scanner.stopDiscovery();
                        }
                        else if (stage == 20L) {
                            ResultHolder.Result result = scanner.startDiscovery();
                            LOG.debugIf(result.isSuccess(), "onDiscoveryPoll startDiscovery", result);
                            discoveryPoller.reset();
                        }

                        // test for lost devices
                        Iterator<BtleConnectionParams> iter = discoveryState.devices.iterator();
                        // Iterator.remove lets entries be dropped while walking the HashSet
                        // without a ConcurrentModificationException.
                        while (iter.hasNext()) {
                            BtleConnectionParams device = iter.next();
                            assert device != null;
                            Timestamp2 rssiTimestamp = device.getRssiTimestamp();
                            // Devices with no RSSI timestamp yet, such as connected devices seeded
                            // at start, are never expired here.
                            if (rssiTimestamp != null) {
                                long elapsedMillis = rssiTimestamp.elapsedMillis();
                                double elapsedSeconds = Duration.fromMillis(elapsedMillis).getSeconds();
                                // A device counts as lost once 20 seconds or more have passed
                                // since its last RSSI; for example, one last heard 25 s ago is
                                // removed. Its RSSI is zeroed and the loss is posted to the
                                // helper's handler.
                                if (elapsedSeconds >= 20.0) {
                                    LOG.warn("onDiscoveryPoll discovered device lost", device);
                                    device.setRssi(0);
                                    iter.remove();
                                    discoveryState.helper.handler.post(new DeviceLostTask(discoveryState.helper, device));
                                }
                            }
                        }
                    }
                }
            }
        });

        discoveryState = new DiscoveryState();
        // On DISABLING, discovery is stopped and every connection whose device is a BleDevice is
        // interrupted. Every state change, including that one, ends by sending the current
        // hardware status to the callbacks.
        stateListener = new BluetoothStateListener() {
            @Override
            public final void onStateChanged(BluetoothStateListener.BluetoothState newState, BluetoothStateListener.BluetoothState oldState) {
                LOG.debug("onBtleStateChanged from", oldState, "to", newState);
                switch (newState) {
                    case DISABLING:
                        stopDiscovery();
                        AntChannelPccBase base = BtleStack.this;
                        String reason = "BTLEStack BluetoothAdapter.DISABLING";
                        LOG.debug("interuptAll", reason);

                        for (SensorConnection connection : base.connectionManager.getConnections()) {
                            DeviceBase device = connection.getConnection();
                            if (device instanceof BleDevice) {
                                ((BleDevice) device).interrupt(false, reason);
                            }
                        }
                        break;
                    default:
                        break;
                }

                callbacks.onDeviceStateChange(
                        BtleStack.this,
                        BtleStack.this.getDeviceType());
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registration happens during construction; shutdown() undoes it with
        // stateListener.stop().
        stateListener.start(context);

        // Devices reported through the connector enter the normal result path with DISPLAY kind, a
        // fixed RSSI of -100 and no advertisement data, so the same duplicate and discovering
        // checks apply to them.
        serviceConnector = new TimexChecker() {
            @Override
            protected final void sendCommand(String name, BluetoothDevice result) {
                AntSensors.BleDeviceKind deviceKind = AntSensors.BleDeviceKind.DISPLAY;
                int rssi = -100;
                onDiscoveryResult(name, result, rssi, deviceKind, null);
            }
        };

        // Created last, after scanHost exists, because the scanner keeps the host it is given.
        scanner = BtleScanner.create(scanHost);
    }

    /**
     * Runs in a fixed order: hardware status, the already-running check, the platform scan, and
     * only after the scan succeeds the helper, the poller and the service binding. A failed scan
     * returns its result without touching the discovery state, so a later call can try again.
     */
    private ResultHolder.Result startDiscoveryInternal() {

        // Any HardwareStatus other than the three listed raises AssertionError.
        Connector.HardwareStatus deviceState = getDeviceType();
        LOG.debugIf(deviceState == Connector.HardwareStatus.HARDWARE_READY, "startDiscovery", deviceState);
        switch (deviceState) {
            case HARDWARE_READY:
                break;
            case HARDWARE_NOT_SUPPORTED:
                return ResultHolder.Result.HARDWARE_NOT_SUPPORTED;
            case HARDWARE_NOT_ENABLED:
                return ResultHolder.Result.HARDWARE_NOT_ENABLED;
            default:
                throw new AssertionError("startDiscoveryInternal unexpected enum constant " + deviceState);
        }

        synchronized (discoveryState) {
            // A non-null helper means discovery is already running, so a second start is refused
            // instead of restarting the scan.
            if (discoveryState.helper != null) {
                LOG.warn("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
                return ResultHolder.Result.DISCOVERY_ALREADY_IN_PROGRESS;
            }
        }

        ResultHolder.Result result = scanner.startDiscovery();
        if (!result.isSuccess()) {
            LOG.error("startDiscoveryInternal FAILED");
        }
        else {
            LOG.debug("startDiscoveryInternal OK");
            synchronized (discoveryState) {
                // devices is emptied for the new session, but reportedDevices is kept, so each
                // device is sent to analytics at most once for the life of this BtleStack.
                discoveryState.devices.clear();
                discoveryState.helper = new DiscoveryHelper(callbacks);

                // Connected sensors are added to the new session as discovered, so the client
                // lists them and later scan results with the same address update these entries.
                for (SensorConnection bleConnection : connectionManager.getConnections()) {
                    if (bleConnection.isConnected()) {
                        ConnectionParams params = bleConnection.getDevice();
                        discoveryState.helper.addDevice(params);
                        discoveryState.devices.add((BtleConnectionParams) params);
                    }
                }
            }

            // poll the scanner unless single-scan mode is enabled
            if (!FeatureSupport.isEnabled(FeatureSupport.Feature.BTLE_SINGLE_SCAN)) {
                // In single-scan mode the poller never starts, so the scan is not cycled and no
                // device is expired as lost.
                discoveryPoller.start();
            }

            // bind the external discovery service
            TimexChecker connector = serviceConnector;
            // A non-null context marks the service as bound, so a second start does not bind
            // again.
            if (connector.context == null) {
                // The explicit component and action target the external service; BIND_AUTO_CREATE
                // has the platform create that service for the binding.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.timex.TimexConnected",
                        "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
                intent.setAction("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");
                boolean bound;
                // bindService can throw, for example a SecurityException; any exception is handled
                // the same way as a false return.
                try {
                    bound = context.bindService(intent, connector.connection, Context.BIND_AUTO_CREATE);
                }
                catch (Exception ex) {
                    TimexChecker.log.error("startDiscovery Exception", ex.getMessage());
                    ex.printStackTrace();
                    bound = false;
                }
                // Only a successful bind records the context and starts the connector's timeout
                // task; a failed bind leaves context null, so the next start tries again.
                if (bound) {
                    TimexChecker.log.debug("startDiscovery bindService OK");
                    connector.context = context;
                    connector.timeoutTask.start();
                }
                else {
                    TimexChecker.log.warn("startDiscovery bindService NOK");
                }
            }
            else {
                TimexChecker.log.debug("startDiscovery already started");
            }
        }

        return result;
    }

    /**
     * Guarded by locking on the instance itself. helper is non-null exactly while discovering,
     * devices holds entries seen in the current session, and reportedDevices records which devices
     * were already sent to analytics.
     */
    static final class DiscoveryState {
        DiscoveryHelper helper;
        final Set<BtleConnectionParams> devices = new HashSet<>();
        final Set<BtleConnectionParams> reportedDevices = new HashSet<>();
    }


    /**
     * A new helper is created for each discovery session. Its handler is where that session's
     * listener callbacks run, including the update and lost tasks posted by other code.
     */
    final class DiscoveryHelper {

        final BleScanCallback listener;
        final LogHandler handler;

        public DiscoveryHelper(BleScanCallback listener) {
            this.listener = listener;
            this.handler = LogHandler.create("DiscoveryHelper");
        }

        /**
         * Null is rejected at once with IllegalArgumentException instead of failing later on the
         * handler; the listener call itself is queued, not made on the caller's thread.
         */
        public final void addDevice(final ConnectionParams device) {
            if (device == null) throw new IllegalArgumentException();

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    listener.onDeviceDiscovered(device);
                }
            });
        }
    }

    /**
     * Merges a scan result into the set of devices found while discovering.
     */
    protected final void onDiscoveryResult(
            String name,
            BluetoothDevice result,
            int rssi,
            AntSensors.BleDeviceKind deviceKind,
            BtleAdvData advData)
    {
        // Reached from the scanner callbacks and from the external connector; results that arrive
        // while no helper exists are dropped, which covers results still in flight after
        // stopDiscovery.
        synchronized (discoveryState) {
            if (discoveryState.helper == null) {
                LOG.error("onDiscoveryResult not discovering");
                return;
            }

            BtleConnectionParams device = null;

            // Duplicates are found by a linear walk comparing Bluetooth addresses
            // case-insensitively, so the lower- and upper-case forms of one address match the same
            // entry.
            for (BtleConnectionParams check : discoveryState.devices) {
                if (result.getAddress().equalsIgnoreCase(check.device.getAddress())) {
                    device = check;
                    break;
                }
            }

            if (device != null) {
                LOG.verbose("onDiscoveryResult device already found", device);
                // A repeat sighting refreshes the RSSI and, when advData is present, replaces the
                // stored data under the holder's own lock; a null advData leaves the previous
                // value in place.
                device.setRssi(rssi);

                if (advData != null) {
                    BtleConnectionParams.LOG.debug("setAdvData", advData);
                    synchronized (device.holder) {
                        device.holder.handle = advData;
                    }
                }
                discoveryState.helper.handler.post(new DeviceUpdateTask(discoveryState.helper, device));
            }
            else {
                // The name and kind come from this first sighting; later results only update the
                // RSSI and the advertisement data.
                device = new BtleConnectionParams(name, result, deviceKind);
                device.setRssi(rssi);
                LOG.debug("onDiscoveryResult new device found", device);

                discoveryState.devices.add(device);
                discoveryState.helper.addDevice(device);

                // contains relies on BtleConnectionParams equality, and the set is never cleared,
                // so a device is reported the first time it is found in any session.
                if (!discoveryState.reportedDevices.contains(device)) {
                    ProductType productType = device.getDeviceType();
                    Analytics.sendDiscoveredDevice(context, productType);
                    discoveryState.reportedDevices.add(device);
                }
            }
        }
    }

    /**
     * The helper is cleared under the lock first, so onDiscoveryResult ignores results still in
     * flight before the platform scan is stopped. The scanner is stopped only if discovery was
     * active, but the poller and the external connector are stopped either way.
     */
    private void stopDiscovery() {
        LOG.debug("stopDiscovery");
        boolean wasDiscovering;
        synchronized (discoveryState) {
            wasDiscovering = (discoveryState.helper != null);
            discoveryState.helper = null;
        }

        if (wasDiscovering) {
            scanner.stopDiscovery();
        }
        else {
            LOG.warn("stopDiscovery already stopped");
        }

        discoveryPoller.stop();
        serviceConnector.stopDiscovery();
    }

    @Override
    public final void shutdown() {
        LOG.debug("shutdown");
        // The base shutdown runs before the Bluetooth state listener is unregistered.
        super.shutdown();
        stateListener.stop();
    }

    @Override
    public final AntSensors.DeviceKey getChannelType() {
        return AntSensors.DeviceKey.BTLE;
    }

    @Override
    public final Connector.HardwareStatus getDeviceType() {
        // BT_NOT_SUPPORTED and BTLE_NOT_SUPPORTED both map to HARDWARE_NOT_SUPPORTED; an unlisted
        // state raises AssertionError.
        BluetoothUtils.BluetoothState bluetoothState = BluetoothUtils.getBluetoothState(context);
        Connector.HardwareStatus status;
        switch (bluetoothState) {
            case BTLE_ENABLED:
                status = Connector.HardwareStatus.HARDWARE_READY;
                break;
            case BTLE_NOT_ENABLED:
                status = Connector.HardwareStatus.HARDWARE_NOT_ENABLED;
                break;
            case BTLE_NOT_SUPPORTED:
            case BT_NOT_SUPPORTED:
                status = Connector.HardwareStatus.HARDWARE_NOT_SUPPORTED;
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + bluetoothState);
        }
        return status;
    }

    @Override
    public final void configureChannels(Set<AntSensors.DeviceKey> enabledDevices, Map<AntSensors.DeviceKey, ResultHolder.Result> finished) {
        // When BTLE is requested, the start result is recorded in finished; when it is not,
        // discovery is stopped and no entry is added.
        if (enabledDevices.contains(AntSensors.DeviceKey.BTLE)) {
            ResultHolder.Result result = startDiscoveryInternal();
            finished.put(AntSensors.DeviceKey.BTLE, result);
        } else {
            stopDiscovery();
        }
    }

    @Override
    public final Logger getLogger() {
        return LOG;
    }
}
