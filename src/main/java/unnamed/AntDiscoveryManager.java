/*
 * Runs a state machine that starts and stops two AntChannelDiscovery instances, one for each
 * NetworkType. It keeps a table of discovered sensors and posts each arrival, RSSI change and
 * expiry to a handler, which calls the abstract onChannelFound, onChannelUpdated or onChannelLost.
 * Discovery callbacks map each SensorType to a device kind, record the device in StateHolder.byKey
 * and send a discoveredCp event to the current state. A PollTimer runs only while the state is
 * transient; it expires stale entries and sends poll events. All table and state access is
 * serialized on the stateHolder monitor, and setState always sends state_exit to the old state
 * before state_entry to the new one.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Discovers ANT+ and Shimano sensors and reports them through the abstract
 * channel callbacks.
 */
public abstract class AntDiscoveryManager {

    // //////////////////////////////////////////////////////////////////////////////
    // FIELDS

    private final LogHandler handler = new LogHandler("ANTDiscoveryManager2");

    final Logger log = new Logger("ANTDiscoveryManager2");
    /**
     * Holds the device table and the current state; its monitor is the one lock guarding both,
     * taken by the discovery callbacks, the poller and every state transition.
     */
    final StateHolder stateHolder = new StateHolder();

    /**
     * Networks currently wanted; the states only read it, and in Ready a change takes effect only
     * when a networks_changed event is dispatched.
     */
    final CopyOnWriteArraySet<NetworkType> networks = new CopyOnWriteArraySet<NetworkType>();

    final Context context;

    // //////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR

    AntDiscoveryManager(Context context) {
        this.context = context;
        // Field initializers run before the constructor body, so listener is already set here;
        // both discoveries report to the same listener and therefore fill one shared device table.
        antDiscovery = AntChannelDiscovery.createAntPlus(listener);
        shimanoDiscovery = AntChannelDiscovery.createShimano(listener);
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Listener

    static final class ListenerAction {
        /** A device has been found */
        public static final int ADDED   = 1;
        /** A known device reported a changed RSSI */
        public static final int UPDATED = 2;
        /** A device has been lost */
        public static final int LOST    = 3;

        /** All Values */
        private static final int[] VALUES = { ADDED, UPDATED, LOST };

        /** All Values */
        public static int[] copyValues() {
            // Returns a copy so callers cannot change the shared VALUES array.
            return VALUES.clone();
        }

        protected ListenerAction() {
            super();
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Channel Discovery

    private final AntChannelDiscovery.DiscoveryListener listener = new AntChannelDiscovery.DiscoveryListener() {

        @Override
        public final Context getContext() {
            return context;
        }

        // Handle onDeviceFound messages to logical BLE device conversions
        @Override
        public final void onDeviceFound(SensorType antSensorType, int deviceId, int parentDeviceId) {
            // Found without a signal reading: passing a null RSSI means a known device gets no
            // UPDATED post, only the discoveredCp event.
            handleResult(antSensorType, deviceId, parentDeviceId, null);
        }

        // Handle onRssiFound messages to logical BLE device conversions
        @Override
        public final void onRssiFound(SensorType antSensorType, int deviceId,
                int parentDeviceId, int rssi) {
            handleResult(antSensorType, deviceId, parentDeviceId, rssi);
        }

        // Maps the sensor type to a device kind, records or refreshes the device under a
        // type-and-ID key, then tells the current state about it; types missing from the switch
        // are logged and dropped without touching the table or the state.
        private void handleResult(SensorType antSensorType, int deviceId, int parentDeviceId,
                                  Integer rssi) {
            AntSensors.BleDeviceKind bleDeviceKind = null;

            switch (antSensorType) {
                case ANTPLUS_BIKE_CADENCE:
                    bleDeviceKind = AntSensors.BleDeviceKind.BIKE_CADENCE;
                    break;
                case ANTPLUS_BIKE_POWER:
                    bleDeviceKind = AntSensors.BleDeviceKind.BIKE_POWER;
                    break;
                case ANTPLUS_BIKE_SPEED:
                    bleDeviceKind = AntSensors.BleDeviceKind.BIKE_SPEED;
                    break;
                case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                    bleDeviceKind = AntSensors.BleDeviceKind.BIKE_SPEED_CADENCE;
                    break;
                case ANTPLUS_HEART_RATE:
                    bleDeviceKind = AntSensors.BleDeviceKind.HEARTRATE;
                    break;
                case ANTPLUS_STRIDE:
                    bleDeviceKind = AntSensors.BleDeviceKind.FOOTPOD;
                    break;
                case ANTPLUS_SHIFTING:
                case SHIMANO_DI2:
                    bleDeviceKind = AntSensors.BleDeviceKind.GEAR_SELECTION;
                    break;
                case ANTPLUS_MUSCLE_OXYGEN:
                    bleDeviceKind = AntSensors.BleDeviceKind.MUSCLE_OXYGEN;
                    break;
            }

            if (bleDeviceKind == null) {
                log.warn("handleResult unsupported antSensorType", antSensorType);
                return;
            }

            // Example: deviceId 1234 gives serializedName followed by ":1234", so the same ID
            // under two sensor types yields two separate entries.
            String key = antSensorType.serializedName + ":" + deviceId;

            synchronized (stateHolder) {
                SensorConnectionParams params = stateHolder.byKey.get(key);

                if (params == null) {
                    // This is a new device

                    params = new SensorConnectionParams(deviceId, parentDeviceId, key, antSensorType, bleDeviceKind);
                    // The raw RSSI is shifted by the firmware bias from AntServiceManager before
                    // it is stored, so every stored and compared value is biased.
                    if (rssi != null) params.setRssi(AntServiceManager.withRssiBias(rssi));
                    log.debug("handleResult new", params);
                    stateHolder.byKey.put(key, params);

                    // Callbacks are posted rather than called directly; StateChangeRunnable later
                    // turns the ADDED code into onChannelFound.
                    handler.post(new StateChangeRunnable(AntDiscoveryManager.this, ListenerAction.ADDED, params));
                } else {
                    // We've seen this device before

                    if (rssi != null && params.setRssi(AntServiceManager.withRssiBias(rssi))) {
                        // UPDATED is posted only when an RSSI was reported and setRssi returns
                        // true for the new biased value.
                        handler.post(new StateChangeRunnable(AntDiscoveryManager.this, ListenerAction.UPDATED, params));
                    }
                }

                // Sent for new and known devices alike; a NetworkState collects these identifiers
                // to count the sensors it saw, while the other states treat the event as
                // unexpected.
                dispatchEvent(DiscoveryEvent.discoveredCp, params.getIdentifier());
            }
        }

    };

    /**
     * Ready and Recovering stop both discoveries on entry, and gotoNetwork starts exactly one of
     * them.
     */
    private final AntChannelDiscovery antDiscovery;
    private final AntChannelDiscovery shimanoDiscovery;

    final boolean hasNetwork(NetworkType networkType) {
        return networks.contains(networkType);
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Callbacks for sensor connections, posted on the handler

    protected abstract void onChannelFound(ConnectionParams params);

    /**
     * availableRssi is read from params when the posted runnable runs, so it is the latest biased
     * value at that moment.
     */
    protected abstract void onChannelUpdated(ConnectionParams params, int availableRssi);

    protected abstract void onChannelLost(ConnectionParams params);

    // //////////////////////////////////////////////////////////////////////////////
    // STATE MACHINE

    enum DiscoveryEvent {
        networks_changed,   // the wanted networks have changed
        poll,               // poller polled
        state_entry,        // entered this state
        discoveredCp,       // connection params discovered
        state_exit          // exiting this state
    }

    /**
     * Drives expiry and the poll event; setState starts it for transient states and stops it for
     * Ready.
     */
    private final PollTimer poller = new PollTimer("ANTDiscoveryManager2") {
        @Override
        protected final void onPoll() {

            synchronized (stateHolder) {
                // CPs expire if they haven't been seen for a while

                Iterator<Map.Entry<String, SensorConnectionParams>> iter = stateHolder.byKey.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<String, SensorConnectionParams> entry = iter.next();
                    assert entry != null;
                    final SensorConnectionParams connectionParams = entry.getValue();
                    assert connectionParams != null;
                    // An entry is dropped once its RSSI timestamp is 20000 ms old: an age of 20000
                    // is lost, 19999 is kept.
                    if (connectionParams.getRssiTimestamp().elapsedMillis() >= 20000) {
                        log.warn("onPoll lost", connectionParams);
                        // Removal goes through the iterator so the map can shrink while it is
                        // walked; the entry is already gone when LOST is posted.
                        iter.remove();
                        handler.post(new StateChangeRunnable(AntDiscoveryManager.this, ListenerAction.LOST, connectionParams));
                    }
                }

                // occasionally log what we have discovered
                if (poller.getCount() % 10 == 0) {
                    // When the poll count is a multiple of 10, for example 10 or 20, the whole
                    // table is logged.
                    for (SensorConnectionParams connectionParams : stateHolder.byKey.values()) {
                        log.info("onPoll DISC", connectionParams);
                    }
                }

            }

            // dispatchEvent takes the lock again, so the state sees the table after this poll's
            // expiries.
            dispatchEvent(DiscoveryEvent.poll, poller.getCount());
        }
    };

    /**
     * Hands an event to the current state under the stateHolder lock and returns whether the state
     * handled it. Java monitors are reentrant, so a state can call setState or dispatchEvent again
     * from inside handleEvent on the same thread.
     */
    final boolean dispatchEvent(DiscoveryEvent event,  Object...  parameters) {
        synchronized (stateHolder) {
            return stateHolder.state.handleEvent(event, parameters);
        }
    }

    /**
     * The old state gets state_exit while it is still current, so a NetworkState tunes its own
     * discovery's sensitivity. The poller is started or stopped before the new state receives
     * state_entry. Always returns true.
     */
    private boolean setState(State newState) {
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(DiscoveryEvent.state_exit);
            log.debug("setState", stateHolder.state, "to", newState);
            stateHolder.state = newState;
            log.info(newState.toString());
            if (newState.isTransient()) {
                poller.start();
            } else {
                poller.stop();
            }
            stateHolder.state.handleEvent(DiscoveryEvent.state_entry);
            return true;
        }
    }

    final class StateHolder {
        final Map<String, SensorConnectionParams> byKey = new HashMap<String, SensorConnectionParams>();

        /**
         * The initial Ready is assigned directly rather than through setState, so its state_entry
         * cleanup does not run and the poller stays idle until the first transition.
         */
        State state = new ReadyState();
    }

    /**
     * Base of the discovery states.
     */
    abstract class State {

        /** @return true if the poller runs while in this state */
        abstract boolean isTransient();

        /**
         * Returns true when the event was handled; unexpectedEvent yields false and ignoreEvent
         * true, so an ignored event still counts as handled.
         */
        abstract boolean handleEvent(DiscoveryEvent event, Object... parameters);

        @Override
        public abstract String toString();

        final boolean unexpectedEvent(DiscoveryEvent event) {
            log.debug("handleEvent unexpected", event);
            return false;
        }

        final boolean ignoreEvent(DiscoveryEvent event) {
            log.verbose("handleEvent ignore", event);
            return true;
        }

        /**
         * Enter Ready - subclasses call this to enter ready state
         */
        final boolean gotoReady() {
            return setState(new ReadyState());
        }

        /**
         * Try to go to the named network, go to recovering on any error
         */
        final boolean gotoNetwork(NetworkType networkType) {

            boolean success = true;

            // Without a bound ANT service nothing is started; WaitForBindState polls until the
            // service is bound.
            if (!AntServiceManager.isBound()) {
                log.warn("gotoNetworkNow", networkType, "ANTService not bound");
                success = setState(new WaitForBindState());
            } else {

                switch (networkType) {
                    case ANT_PLUS:
                        log.debug(">> DISC start AntPlus");
                        // Discovery is started before the state changes; if start reports failure,
                        // Recovering waits until the poll count reaches 10 and then retries the
                        // same network.
                        if (antDiscovery.start()) {
                            setState(new AntPlusState());
                        } else {
                            log.error("gotoAntPlus start AntPlus FAILED");
                            setState(new RecoveringState(10, NetworkType.ANT_PLUS));
                        }
                        break;

                    case SHIMANO:
                        log.debug(">> DISC start Shim");
                        if (shimanoDiscovery.start()) {
                            setState(new ShimanoState());
                        } else {
                            log.error("gotoShim start Shim FAILED");
                            setState(new RecoveringState(10, NetworkType.SHIMANO));
                        }
                        break;

                    default:
                        Logger.fail("Unexpected network type", networkType);
                        break;
                }
            }

            return success;
        }

        /**
         * Used when a network state has run long enough or another network is wanted: Recovering
         * stops both discoveries on entry and starts the given network once the poll count reaches
         * 2.
         */
        final void gotoRecovery(NetworkType networkType) {
            switch (networkType) {
                case ANT_PLUS:
                    setState(new RecoveringState(2, NetworkType.ANT_PLUS));
                    break;

                case SHIMANO:
                    setState(new RecoveringState(2, NetworkType.SHIMANO));
                    break;

                default:
                    Logger.fail("Unexpected network type", networkType);
                    break;
            }
        }

    }

    /**
     * Idle until a network is wanted
     */
    final class ReadyState extends State {

        @Override
        public final String toString() {
            return "Ready";
        }

        @Override
        final boolean isTransient() {
            return false;
        }

        @Override
        final boolean handleEvent(DiscoveryEvent event, Object... parameters) {
            boolean handled = false;

            switch (event) {
                // Entering Ready forgets every known device without posting LOST for any of them,
                // and stops both discoveries.
                case state_entry:
                    log.debug("handleEvent", event, "cleaning up");
                    stateHolder.byKey.clear();
                    antDiscovery.stop();
                    shimanoDiscovery.stop();
                    handled = true;
                    break;

                case state_exit:
                    handled = ignoreEvent(event);
                    break;

                case discoveredCp:
                case poll:
                    handled = unexpectedEvent(event);
                    break;

                // When both networks are wanted, ANT_PLUS is started first; the network states
                // then alternate between the two.
                case networks_changed:
                    if (hasNetwork(NetworkType.ANT_PLUS)) {
                        log.debug("handleEvent", event, "ant wanted");
                        handled = gotoNetwork(NetworkType.ANT_PLUS);
                    } else if (hasNetwork(NetworkType.SHIMANO)) {
                        log.debug("handleEvent", event, "shim wanted");
                        handled = gotoNetwork(NetworkType.SHIMANO);
                    } else
                        handled = ignoreEvent(event);
                    break;
                default:
                    Logger.fail("Unhandled event " + event + "in state", this);
                    handled = false;
                    break;
            }

            return handled;
        }

    }

    /**
     * Shared behaviour of the two network states: it counts the distinct sensor identifiers seen
     * during one visit, tunes discovery sensitivity on exit, and on poll or networks_changed
     * decides whether to stay, switch, restart or go idle.
     */
    abstract class NetworkState extends State {

        /**
         * Number of polls after which this state has run long enough
         */
        protected abstract long timeoutPolls();

        protected abstract NetworkType networkType();

        abstract AntChannelDiscovery discovery();

        /**
         * Each transition creates a new state object, so this set holds only identifiers reported
         * during the current visit.
         */
        final Set<String> discoveredCps = new HashSet<String>();

        @Override
        final boolean isTransient() {
            return true;
        }

        @Override
        final boolean handleEvent(DiscoveryEvent event, Object... parameters) {
            boolean handled = false;

            switch (event) {
                case state_entry:
                    handled = true;
                    break;

                case state_exit:
                    final int cpCount = discoveredCps.size();
                    // Example: 3 sensors seen leads to increaseSensitivity, while 10 or more leads
                    // to decreaseSensitivity, on the discovery this state ran.
                    if (cpCount < 10) {
                        int currentValue = discovery().increaseSensitivity();
                        log.debug("handleEvent", event, "cpCount", cpCount, "increaseSensitivity", currentValue);
                    } else {
                        int currentValue = discovery().decreaseSensitivity();
                        log.debug("handleEvent", event, "cpCount", cpCount, "decreaseSensitivity", currentValue);
                    }
                    handled = true;
                    break;

                case poll:
                case networks_changed:
                    // timeoutPolls is 10 for AntPlusState and 4 for ShimanoState.
                    final boolean polledTooLong = poller.getCount() >= timeoutPolls();
                    final NetworkType thisNetwork = networkType();
                    final boolean thisWanted = hasNetwork(thisNetwork);
                    final NetworkType otherNetwork;

                    // otherNetwork is set only when the other type is wanted, so otherWanted below
                    // just tests it for null.
                    switch (thisNetwork) {

                        case ANT_PLUS:
                            if (hasNetwork(NetworkType.SHIMANO))
                                otherNetwork = NetworkType.SHIMANO;
                            else
                                otherNetwork = null;
                            break;

                        case SHIMANO:
                            if (hasNetwork(NetworkType.ANT_PLUS))
                                otherNetwork = NetworkType.ANT_PLUS;
                            else
                                otherNetwork = null;
                            break;

                        default:
                            otherNetwork = null;
                            break;

                    }

                    final boolean otherWanted = otherNetwork != null;
                    log.verbose("handleEvent", event, "longEnough=" + polledTooLong, "thisWanted=" + thisWanted, "otherNetworkType=" + otherNetwork);

                    // Example with both wanted: AntPlus reaches 10 polls and hands over through
                    // Recovering, which starts SHIMANO at 2 polls. After 4 polls ShimanoState
                    // hands back to ANT_PLUS, and the cycle repeats. When only the other network
                    // is wanted, the switch happens without waiting for the timeout.
                    if (polledTooLong && otherWanted && thisWanted) {
                        // Both networks are wanted - recover onto the other one
                        gotoRecovery(otherNetwork);
                        handled = true;
                    } else if (polledTooLong && otherWanted && !thisWanted) {
                        // Only the other network is wanted
                        gotoRecovery(otherNetwork);
                        handled = true;
                    } else if (polledTooLong && !otherWanted && thisWanted) {
                        // Only this network is wanted - restart it
                        gotoRecovery(thisNetwork);
                        handled = true;
                    } else if (polledTooLong && !otherWanted && !thisWanted) {
                        // Neither network is wanted - move to Ready
                        gotoReady();
                        handled = true;
                    } else if (!polledTooLong && otherWanted && thisWanted) {
                        // Both networks are wanted but not polled long enough - nothing to do
                    } else if (!polledTooLong && otherWanted && !thisWanted) {
                        // Only the other network is wanted
                        gotoRecovery(otherNetwork);
                        handled = true;
                    } else if (!polledTooLong && !otherWanted && thisWanted) {
                        // Only this network is wanted and not polled long enough - nothing to do
                    } else if (!polledTooLong && !otherWanted && !thisWanted) {
                        // Neither network is wanted
                        gotoReady();
                    } else
                        Logger.fail("Unexpected state combination", polledTooLong, thisWanted, otherWanted);

                    // Whichever branch ran, poll and networks_changed are reported as handled.
                    handled = true;
                    break;

                case discoveredCp:
                    // The first parameter is cast to String, so any dispatcher of discoveredCp
                    // must pass the identifier as a String first.
                    discoveredCps.add((String) parameters[0]);
                    handled = true;
                    break;

                default:
                    Logger.fail("Unhandled event " + event + "in state", this);
                    handled = false;
                    break;
            }

            return handled;
        }
    }

    final class AntPlusState extends NetworkState {
        @Override
        public final String toString() {
            return "AntPlus";
        }

        @Override
        protected final long timeoutPolls() {
            return 10;
        }

        @Override
        protected final NetworkType networkType() {
            return NetworkType.ANT_PLUS;
        }

        @Override
        final AntChannelDiscovery discovery() {
            return antDiscovery;
        }
    }

    final class ShimanoState extends NetworkState {
        @Override
        public final String toString() {
            return "Shimano";
        }

        @Override
        protected final long timeoutPolls() {
            return 4;
        }

        @Override
        protected final NetworkType networkType() {
            return NetworkType.SHIMANO;
        }

        @Override
        final AntChannelDiscovery discovery() {
            return shimanoDiscovery;
        }
    }

    /**
     * After a failed or long running network start we stay in this state for
     * some number of polls and then retry the network. If no network is wanted
     * any more we go to Ready.
     */
    final class RecoveringState extends State {

        /**
         * threshold is the poll count at which the retry happens: 10 after a failed start, 2 after
         * a planned handover.
         */
        RecoveringState(int threshold, NetworkType networkType) {
            this.threshold = threshold;
            this.networkType = networkType;
        }

        @Override
        public final String toString() {
            return "Recovering";
        }

        @Override
        final boolean isTransient() {
            return true;
        }

        final int threshold;
        final NetworkType networkType;

        @Override
        final boolean handleEvent(DiscoveryEvent event, Object... parameters) {
            boolean handled = true;

            switch (event) {
                case state_entry:
                    log.debug("handleEvent", event, "cleaning up");
                    antDiscovery.stop();
                    shimanoDiscovery.stop();
                    handled = true;
                    break;

                case state_exit:
                    handled = ignoreEvent(event);
                    break;

                case discoveredCp:
                    handled = unexpectedEvent(event);
                    break;

                case networks_changed:
                    // Only an empty network set leaves Recovering early. Any other change waits
                    // for the threshold, and networkType is then started even if it is no longer
                    // wanted; the network state leaves it again on its next poll.
                    if (networks.isEmpty()) {
                        log.debug("handleEvent", event, "no networks got to ready");
                        handled = gotoReady();
                    } else {
                        handled = ignoreEvent(event);
                    }
                    break;

                case poll:
                    // Below the threshold a poll does nothing, yet it still returns handled.
                    if (poller.getCount() >= threshold) {
                        // Falls back to the wanted set only when networkType is null, preferring
                        // ANT_PLUS.
                        if (networkType != null) {
                            log.debug("handleEvent", event, "networkType specified", networkType);
                            handled = gotoNetwork(networkType);
                        } else if (hasNetwork(NetworkType.ANT_PLUS)) {
                            log.debug("handleEvent", event, "networkType not specified - ant wanted");
                            handled = gotoNetwork(NetworkType.ANT_PLUS);
                        } else if (hasNetwork(NetworkType.SHIMANO)) {
                            log.debug("handleEvent", event, "networkType not specified - shim wanted");
                            handled = gotoNetwork(NetworkType.SHIMANO);
                        } else {
                            log.debug("handleEvent", event, "networkType not specified - nothing wanted");
                            handled = setState(new ReadyState());
                        }
                    }
                    break;

                default:
                    Logger.fail("Unhandled event " + event + "in state", this);
                    handled = false;
                    break;
            }

            return handled;
        }
    }

    /**
     * If a network is requested but the ANT service is not bound we wait here
     * until it is bound.
     */
    final class WaitForBindState extends State {

        @Override
        public final String toString() {
            return "WaitForBind";
        }

        /**
         * Transient so the poller keeps firing and the bind check below keeps running.
         */
        @Override
        final boolean isTransient() {
            return true;
        }

        @Override
        final boolean handleEvent(DiscoveryEvent event, Object... parameters) {
            boolean handled = true;

            switch (event) {
                case state_entry:
                case state_exit:
                    handled = ignoreEvent(event);
                    break;

                case discoveredCp:
                    handled = unexpectedEvent(event);
                    break;

                // Network changes are ignored here because the wanted set is read again right
                // after binding.
                case networks_changed:
                    handled = ignoreEvent(event);
                    break;

                case poll:
                    // Once bound, it resets to Ready and immediately replays networks_changed, so
                    // Ready picks the wanted network without waiting for an outside change.
                    if (AntServiceManager.isBound()) {
                        gotoReady();
                        dispatchEvent(DiscoveryEvent.networks_changed);
                    } else {
                        // Logs a reminder only when the poll count is a multiple of 5, to limit
                        // noise.
                        if (poller.getCount() % 5 == 0) {
                            log.warn("handleEvent", event, "still", this);
                        }
                    }
                    break;

                default:
                    Logger.fail("Unhandled event " + event + "in state", this);
                    handled = false;
                    break;
            }

            return handled;
        }

    }
}
