package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The hardware connector. It owns one stack per network (the Bluetooth LE stack, and the ANT stack
 * registered beside it), starts the process-wide GATT command queue, and hands discovery and
 * sensor connections to the stacks. Every discovery client hears every device the stacks find.
 */
public class BleScanner2 {
    static final Logger logger = new Logger("HardwareConnector");

    /**
     * The owner of a connector; it is told nothing beyond what its discovery callback and its
     * sensor connections report.
     */
    public interface BleScanListener {
    }

    /**
     * Lock for the connector's life: owner is null once the connector is shut down.
     */
    static final class State {
        BleScanListener owner;
    }

    final State state = new State();
    /**
     * Filled by ensureStarted, cleared at shutdown.
     */
    final Map<AntSensors.DeviceKey, AntChannelPccBase> managers = new EnumMap<>(AntSensors.DeviceKey.class);
    private final Set<BleScanCallback> discoveryClients = new CopyOnWriteArraySet<>();
    private final Context context;

    /**
     * What the stacks report: found, lost and updated devices go to every discovery client; a
     * stack's sendCommand and onChannelAvailable start and end discovery for one client.
     */
    private final AntChannelPccBase.ChannelCallbacks callbacks = new AntChannelPccBase.ChannelCallbacks() {
        @Override
        public void onDeviceDiscovered(ConnectionParams connectionParams) {
            for (BleScanCallback client : discoveryClients) {
                client.onDeviceDiscovered(connectionParams);
            }
        }

        @Override
        public void onDeviceLost(ConnectionParams connectionParams) {
            for (BleScanCallback client : discoveryClients) {
                client.onDeviceLost(connectionParams);
            }
        }

        @Override
        public void onRssiChanged(ConnectionParams connectionParams, int rssi) {
            for (BleScanCallback client : discoveryClients) {
                client.onRssiChanged(connectionParams, rssi);
            }
        }

        @Override
        public ResultHolder sendCommand(BleScanCallback cb, AntSensors.DeviceKey... deviceKeys) {
            return startDiscovery(cb, deviceKeys);
        }

        @Override
        public void onChannelAvailable(BleScanCallback cb) {
            stopDiscovery(cb);
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection connection, String advertisedFirmwareVersion,
                                             String existingFirmwareVersion) {
            logger.info("onFirmwareUpdateRequired", connection, advertisedFirmwareVersion, existingFirmwareVersion);
        }

        @Override
        public void onDeviceStateChange(AntChannelPccBase channel, Connector.HardwareStatus status) {
            logger.debug("onDeviceStateChange", channel.getChannelType(), status);
        }
    };

    public BleScanner2(Context context, BleScanListener listener) {
        this.context = context;
        state.owner = listener;
    }

    /**
     * Starts the command queue and the stacks once; does nothing after shutdown.
     */
    public final void ensureStarted() {
        synchronized (state) {
            if (state.owner == null || !managers.isEmpty()) {
                return;
            }
            logger.debug("start");
            BleCommandQueue.start();
            managers.put(AntSensors.DeviceKey.BTLE, new BtleStack(context, callbacks));
            // One ANT stack serves both ANT networks.
            final AntStack antStack = new AntStack(context, callbacks);
            managers.put(AntSensors.DeviceKey.ANT, antStack);
            managers.put(AntSensors.DeviceKey.ANT_SHIMANO, antStack);
            managers.put(AntSensors.DeviceKey.GPS, new GpsStack(context, callbacks));
            managers.put(AntSensors.DeviceKey.INTERNAL, new InternalStack(context, callbacks));
            if (FeatureSupport.isEnabled(FeatureSupport.Feature.ENABLE_SIM_STACK)) {
                managers.put(AntSensors.DeviceKey.SIM, new SimStack(context, callbacks));
            }
        }
    }

    /**
     * Starts discovery on the given networks, or on every stack when none are given.
     */
    public final ResultHolder startDiscovery(BleScanCallback cb, AntSensors.DeviceKey... deviceKeys) {
        ensureStarted();
        discoveryClients.add(cb);
        Set<AntSensors.DeviceKey> keys = EnumSet.noneOf(AntSensors.DeviceKey.class);
        Map<AntSensors.DeviceKey, ResultHolder.Result> results = new EnumMap<>(AntSensors.DeviceKey.class);
        synchronized (state) {
            keys.addAll(deviceKeys.length == 0 ? managers.keySet() : Arrays.asList(deviceKeys));
            // A stack that serves several of the keys is configured once.
            Set<AntChannelPccBase> stacks = new LinkedHashSet<>();
            for (AntSensors.DeviceKey key : keys) {
                if (managers.containsKey(key)) {
                    stacks.add(managers.get(key));
                }
            }
            for (AntChannelPccBase manager : stacks) {
                manager.configureChannels(keys, results);
            }
        }
        logger.debug("startDiscovery", results);
        return new ResultHolder(results);
    }

    /**
     * The stacks stop discovering once the last client has stopped.
     */
    public final void stopDiscovery(BleScanCallback cb) {
        discoveryClients.remove(cb);
        synchronized (state) {
            if (discoveryClients.isEmpty()) {
                for (AntChannelPccBase manager : new LinkedHashSet<>(managers.values())) {
                    manager.configureChannels(EnumSet.noneOf(AntSensors.DeviceKey.class),
                            new EnumMap<AntSensors.DeviceKey, ResultHolder.Result>(AntSensors.DeviceKey.class));
                }
            }
        }
    }

    public final boolean isDiscovering() {
        return !discoveryClients.isEmpty();
    }
}
