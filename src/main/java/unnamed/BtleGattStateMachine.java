package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * BTLE stack state machine
 *
 * Handles GATT connections and communications for a BLE client
 *
 */
public class BtleGattStateMachine {

    // Poll timer, runs once a second
    private final DelayedTask pollTimer = DelayedTask.create(1000, "BTLEGattSM-poll", new Runnable() {
        // Each tick posts a POLL to the current state. If the state is then terminal, the timer
        // stops itself. gotoState already stops the timer when it enters a terminal state, so this
        // check catches a tick that still arrives after that.
        @Override
        public void run() {
            handleEvent(Event.POLL);
            synchronized (state) {
                if (state.current.getConnectionState().isTerminal()) {
                    log.error("run unexpected poll");
                    pollTimer.stop();
                }
            }
        }
    });

    /**
     * Passed to connectGatt and to the Bluetooth-enabled checks, and handed to the scanner through
     * its host.
     */
    @NonNull
    final Context context;
    /**
     * Tagged with the hint given to the constructor, so log lines from several instances can be
     * told apart.
     */
    @NonNull
    final Logger log;
    /**
     * Many listener calls are made from state handlers while the state lock is held, so a listener
     * that blocks also stalls event handling for this machine.
     */
    @NonNull
    private final Listener listener;
    /**
     * The single peer of this machine. It is the entry placed in the shared connect queue, the
     * client passed to BleCommandQueue, and the filter for scan results.
     */
    @NonNull
    private final BluetoothDevice device;

    /**
     * When true at the time the GATT connects, ConnectingState routes through RequestMtuState
     * before service discovery; when false it goes straight to DiscoveringState.
     */
    final AtomicBoolean mtuRequested = new AtomicBoolean(false);

    /**
     * Callback interface.
     */
    public interface Listener {
        /**
         * Called from ConnectedState on each POLL with that state's running count, which starts
         * again at 1 after every reconnect.
         */
        void onPoll(long pollCount);

        /**
         * Receives the Integer that remoteRssiRead hands to the command queue for the "RSSI"
         * command.
         */
        void onRssi(int rssi);

        /**
         * Called from the RecoveringState constructor, so it runs before the transition into
         * recovery takes place.
         */
        void onError(@NonNull final Connector.ConnectionEvent event);

        void onStateChanged(@NonNull final Connector.ConnectionState connectionState);

        /**
         * On success the bytes come from characteristicRead; when the command gives up, success is
         * false and bytes is null.
         */
        void onCharacteristicRead(final BleCharacteristic.CharacteristicType characteristic, final boolean success, final byte[] bytes);

        /**
         * Called directly from the GATT callback, outside the command queue, and only for UUIDs
         * that CharacteristicType.fromUuid recognizes.
         */
        void onCharacteristicChanged(final BleCharacteristic.CharacteristicType characteristic, final byte[] bytes);

        /**
         * Called from DiscoveringState only when at least one supported characteristic was found;
         * the set is a fresh EnumSet copy.
         */
        void onCharacteristicsDiscovered(@NonNull final Set<BleCharacteristic.CharacteristicType> characteristics);
    }

    /**
     * Queues a read of one characteristic and returns at once. The data reaches the listener later
     * through onCharacteristicRead. The return value reports only whether queuing worked:
     * QUEUE_DISABLED when the current state has no usable GATT, and CHAR_NOT_FOUND when the type
     * was not discovered.
     */
    public final QueueResult queueRead(@NonNull final BleCharacteristic.CharacteristicType ch) {
        final String chText = ch.name();
        assert chText != null;
        final BleCharacteristic characteristic;
        // The GATT and the characteristic are looked up under the same lock, so both come from the
        // same state object.
        synchronized (state) {
            final BluetoothGatt gatt = state.current.getGatt();
            // Only ConnectedState, and DiscoveringState once it holds characteristics, return a
            // GATT. Every other state makes this return QUEUE_DISABLED.
            if (gatt == null) {
                log.debug("queueRead no gatt", state.current, chText);
                return QueueResult.QUEUE_DISABLED;
            }
            characteristic = state.current.getCharacteristic(ch);
            if (characteristic == null) {
                log.error("queueRead no char", chText);
                return QueueResult.CHAR_NOT_FOUND;
            }
        }
        // Gives "READ-<uuid>", the same key characteristicRead builds, which is how a read
        // response is matched back to this command.
        final String cmdKey = readCharacteristicKey(characteristic.characteristic.getUuid());
        // The command's send step runs later, so the state may have changed between queuing and
        // sending.
        BleCommandQueue.enqueue(new CommandQueue.Command(device, cmdKey, cmdKey, 5_000, 2) {
            @Override
            public int getStatusCode() {
                // Reads the GATT again at send time. If the machine has left a connected state
                // since queuing, a null GATT gives SEND_FAIL_DONE rather than a call on a stale
                // connection.
                final BluetoothGatt tmpGatt;
                synchronized (state) {
                    tmpGatt = state.current.getGatt();
                }
                if (tmpGatt == null) {
                    return CommandQueue.SendStatus.SEND_FAIL_DONE;
                }
                else if (!tmpGatt.readCharacteristic(characteristic.characteristic)) {
                    log.error(">> GATT readCharacteristic FAILED", chText);
                    return CommandQueue.SendStatus.SEND_FAIL;
                }
                else {
                    log.info(">> GATT readCharacteristic OK", chText);
                    return CommandQueue.SendStatus.SENT_OK;
                }
            }

            @Override
            protected void onResponse(@NonNull Object o) {
                // The response object is the value array that characteristicRead passes to
                // findCmdResponse.
                final byte[] bytes = (byte[]) o;
                log.info("<< GATT readCharacteristic OK", chText);
                listener.onCharacteristicRead(ch, true, bytes);
            }

            @Override
            protected void onGiveUp() {
                log.error("<< GATT readCharacteristic FAILED", chText);
                listener.onCharacteristicRead(ch, false, null);
            }

            @NonNull
            @Override
            public String toString() {
                return chText;
            }
        });
        // Characteristic successfully queued
        return QueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * Queues a change to the notification mode of one characteristic. The change needs the
     * characteristic's Client Characteristic Configuration descriptor, so a characteristic without
     * one returns CHAR_NOT_FOUND, just as a missing characteristic does.
     */
    final QueueResult queueSetNotification(@NonNull final BleCharacteristic.CharacteristicType ch, @NonNull final NotifMode notifMode) {
        // Mode and type joined, such as "NOTIF-<type>", used only in log lines and as the
        // command's text.
        final String chKey = notifMode + "-" + ch;
        final BleCharacteristic characteristic;
        final BleDescriptor descriptor;
        synchronized (state) {
            final BluetoothGatt gatt = state.current.getGatt();
            if (gatt == null) {
                log.error("queueSetNotif no gatt", state.current, chKey);
                return QueueResult.QUEUE_DISABLED;
            }
            characteristic = state.current.getCharacteristic(ch);
            if (characteristic == null) {
                log.error("queueSetNotif no char", chKey);
                return QueueResult.CHAR_NOT_FOUND;
            }
            descriptor = characteristic.findDescriptor(BleDescriptor.DescriptorType.CLIENT_CHARACTERISTIC_CONFIGURATION);
            if (descriptor == null) {
                log.warn("queueSetNotif CCCD not found", chKey);
                return QueueResult.CHAR_NOT_FOUND;
            }
        }
        // The key holds both the characteristic and descriptor UUIDs, so descriptorWritten can
        // rebuild it from its two UUIDs and find this command.
        final String cmdKey = writeDescriptorKey(characteristic.characteristic.getUuid(), descriptor.descriptor.getUuid());
        BleCommandQueue.enqueue(new CommandQueue.Command(device, cmdKey, null, 5_000, 3) {
            @Override
            public int getStatusCode() {
                final BluetoothGatt tmpGatt;
                synchronized (state) {
                    tmpGatt = state.current.getGatt();
                }
                if (tmpGatt == null) {
                    return CommandQueue.SendStatus.SEND_FAIL_DONE;
                }
                final BluetoothGattDescriptor gattDescriptor = descriptor.descriptor;
                final byte[] value;
                // Picks the standard CCCD value for the mode; NOTIF, INDIC and DISABLE each map to
                // one of the platform constants.
                switch (notifMode) {
                    case NOTIF:
                        value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                        break;
                    case INDIC:
                        value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                        break;
                    case DISABLE:
                        value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        break;
                    default:
                        value = null;
                        break;
                }
                // Two steps are needed. Local notification routing is switched on for NOTIF and
                // INDIC and off for DISABLE, then the CCCD value is written so the peripheral
                // changes its own behaviour. The chain stops at the first false result with
                // SEND_FAIL.
                if (!tmpGatt.setCharacteristicNotification(characteristic.characteristic, notifMode == NotifMode.INDIC || notifMode == NotifMode.NOTIF)) {
                    log.error(">> GATT setCharacteristicNotification FAILED", chKey);
                    return CommandQueue.SendStatus.SEND_FAIL;
                }
                else if (!gattDescriptor.setValue(value)) {
                    log.error(">> GATT descriptor.setValue() FAILED");
                    return CommandQueue.SendStatus.SEND_FAIL;
                }
                else if (!tmpGatt.writeDescriptor(gattDescriptor)) {
                    log.error(">> GATT writeDescriptor FAILED", chKey);
                    return CommandQueue.SendStatus.SEND_FAIL;
                }
                else {
                    log.info(">> GATT writeDescriptor OK", chKey);
                    return CommandQueue.SendStatus.SENT_OK;
                }
            }

            @Override
            protected void onResponse(@NonNull Object o) {
                log.info("<< GATT writeDescriptor OK");
                final Listener l = listener;
            }

            @Override
            protected void onGiveUp() {
                log.error("<< GATT writeDescriptor FAILED");
                final Listener l = listener;
            }

            @NonNull
            @Override
            public String toString() {
                return chKey;
            }
        });
        // Characteristic successfully queued
        return QueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * Queues a write of one packet to a characteristic. pktType and pktNumber label the packet in
     * logs and build the command's unique value. Like the other queue methods, it returns
     * QUEUE_DISABLED or CHAR_NOT_FOUND without queuing.
     */
    public final QueueResult queueWrite(@NonNull final BleCharacteristic.CharacteristicType ch, @NonNull final byte[] value, @NonNull final Packet.PacketType pktType, final int pktNumber) {
        // A label such as "<type>-<pktType>-<pktNumber>" used for logs and the command's text.
        final String chKey = ch + "-" + pktType + "-" + pktNumber;
        final BleCharacteristic characteristic;
        synchronized (state) {
            final BluetoothGatt gatt = state.current.getGatt();
            if (gatt == null) {
                log.error("queueWrite no gatt", state.current, chKey);
                return QueueResult.QUEUE_DISABLED;
            }
            characteristic = state.current.getCharacteristic(ch);
            if (characteristic == null) {
                log.error("queueWrite no char", chKey);
                return QueueResult.CHAR_NOT_FOUND;
            }
        }
        // Gives "WRITE-<uuid>", the same key characteristicWritten builds for the write
        // confirmation.
        final String cmdKey = writeCharacteristicKey(characteristic.characteristic.getUuid());
        // Combines packet type and number into one int. For example, ordinal 2 with packet 15
        // gives 2 * 10000 + 15 = 20015. Values stay distinct across types while pktNumber is
        // within 0 to 9999.
        final int unique = pktType.ordinal() * 10000 + pktNumber;
        // Unlike queueRead, which passes its key, this command carries the packet's unique value
        // as its third argument.
        BleCommandQueue.enqueue(new CommandQueue.Command(device, cmdKey, unique, 5_000, 3) {
            @Override
            public int getStatusCode() {
                final BluetoothGatt tmpGatt;
                synchronized (state) {
                    tmpGatt = state.current.getGatt();
                }
                if (tmpGatt == null) {
                    return CommandQueue.SendStatus.SEND_FAIL_DONE;
                }
                final BluetoothGattCharacteristic tmpCharacteristic = characteristic.characteristic;
                final String writeType;
                // The write type is chosen from the characteristic's properties at send time, not
                // at queue time.
                final int properties = tmpCharacteristic.getProperties();
                // An acknowledged write is preferred whenever the characteristic supports it;
                // no-response is used only when plain write is absent.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    writeType = "ack";
                    tmpCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    writeType = "noack";
                    tmpCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
                else {
                    // With neither write property, the error is logged, the write type is left as
                    // it was, and the write is still attempted.
                    writeType = "err";
                    log.error("sendWrite unknown write type", properties, BtleStrings.propertiesText(properties), chKey);
                }
                // The value is placed on the shared characteristic object only at send time, just
                // before writeCharacteristic, so each queued write sends its own bytes.
                if (!tmpCharacteristic.setValue(value)) {
                    log.error("sendWrite characteristic.setValue() FAILED", writeType, chKey);
                    return CommandQueue.SendStatus.SEND_FAIL;
                }
                else if (!tmpGatt.writeCharacteristic(tmpCharacteristic)) {
                    log.error(">> GATT writeCharacteristic FAILED", writeType, chKey);
                    return CommandQueue.SendStatus.SEND_FAIL;
                }
                else {
                    log.info(">> GATT writeCharacteristic OK", writeType, chKey, Arrays.toString(value));
                    return CommandQueue.SendStatus.SENT_OK;
                }
            }

            @Override
            protected void onResponse(@NonNull Object o) {
                log.info("<< GATT writeCharacteristic OK");
                final Listener l = listener;
            }

            @Override
            protected void onGiveUp() {
                log.error("<< GATT writeCharacteristic FAIL");
                final Listener l = listener;
            }

            @NonNull
            @Override
            public String toString() {
                return chKey;
            }
        });
        // Characteristic write successfully queued
        return QueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * Posts DISCONNECT to the current state. In NullState this throws AssertionError, so
     * disconnect() is meant for use after CONNECT has been posted.
     */
    public final void disconnect() {
        log.debug("disconnect");
        handleEvent(Event.DISCONNECT);
    }

    /**
     * Returns the key set of a fresh map built by the current state. States without
     * characteristics return an empty set.
     */
    public final Set<BleCharacteristic.CharacteristicType> getCharacteristics() {
        synchronized (state) {
            return state.current.getCharacteristics().keySet();
        }
    }

    /**
     * Works on the copy that the current state's getCharacteristics returns, so removing entries
     * here leaves the state's own map untouched.
     */
    public final Set<BleCharacteristic.CharacteristicType> getNotifiableCharacteristics() {
        synchronized (state) {
            final Map<BleCharacteristic.CharacteristicType, BleCharacteristic> characteristics = state.current.getCharacteristics();
            final Iterator<Map.Entry<BleCharacteristic.CharacteristicType, BleCharacteristic>> it = characteristics.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<BleCharacteristic.CharacteristicType, BleCharacteristic> e = it.next();
                assert e != null;
                final BleCharacteristic c = e.getValue();
                assert c != null;
                // Keeps only types whose characteristic has the notify or indicate property.
                final boolean has = (c.characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0;
                if (!has) {
                    it.remove();
                }
            }
            return characteristics.keySet();
        }
    }

    /**
     * Every state maps to one Connector.ConnectionState. NullState, WaitConnect, Connecting,
     * RequestMtu, Discovering and Recovering all report CONNECTING.
     */
    public final Connector.ConnectionState getState() {
        synchronized (state) {
            return state.current.getConnectionState();
        }
    }

    public final boolean isBusy() {
        synchronized (state) {
            return state.current.getConnectionState().isBusy();
        }
    }

    /**
     * Construction only wires fields. The machine stays in NullState with the poll timer idle
     * until a CONNECT event arrives, which is the only event NullState accepts.
     */
    public BtleGattStateMachine(@NonNull final Context context, @NonNull final BluetoothDevice device, @NonNull final String hint, @NonNull final Listener listener) {
        this.context = context;
        this.device = device;
        this.listener = listener;

        log = new Logger("BTLEGattSM-" + hint);
        log.debug("alloc-construct");
    }

    /**
     * Only logs, so the lifetime of instances can be followed in the log.
     */
    @Override
    protected void finalize() throws Throwable {
        log.debug("alloc-finalize");
        super.finalize();
    }

    /**
     * Calls the hidden BluetoothGatt.refresh() to clear the cached services.
     *
     * @param gatt The GATT to refresh.
     * @return True if refresh successful.
     */
    private boolean refreshGattCache(@NonNull final BluetoothGatt gatt) {
        // Any exception from the reflective lookup or call is caught and printed, leaving the
        // result false. A false result is only logged by the caller.
        boolean result = false;
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                result = (Boolean) localMethod.invoke(gatt);
                log.debug(result, ">> GATT refresh", result ? "OK" : "FAILED");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null both when connectGatt returns null and when it throws, for example a
     * SecurityException. ConnectingState treats either case as a connect failure.
     */
    private BluetoothGatt connectGatt(@NonNull final Context cx, @NonNull final BluetoothDevice device, @NonNull final BluetoothGattCallback callback) {
        BluetoothGatt gatt = null;
        try {
            // autoConnect is false, so the platform makes a direct connection attempt. Its outcome
            // comes back through the callback as connectionStateChanged.
            gatt = device.connectGatt(cx, false, callback);
            if (gatt != null) {
                log.debug("connectGatt device.connectGatt() OK");
            }
            else {
                log.error("connectGatt device.connectGatt() FAILED");
            }
        }
        catch (Exception ex) {
            log.error("connectGatt device.connectGatt() THREW", ex);
            ex.printStackTrace();
        }
        return gatt;
    }

    /**
     * Holds the current state of the GATT client.
     */
    final class StateHolder {
        /**
         * Starts as NullState and is replaced only in gotoState; every read and write of it
         * happens while this holder's lock is held.
         */
        GattState current = new NullState();
        /**
         * Read and cleared when DiscoveringState is entered. When true, the platform's cached
         * services are refreshed before they are read.
         */
        boolean refreshPending = false;
        /**
         * RecoveringState copies this into savedRecoveryLimit and resets it to 8. The copy sets
         * how many polls recovery waits before reconnecting.
         */
        int recoveryLimit = 8;
        /**
         * Keyed by state name, such as "CONNECTING". Each value is the total number of polls
         * counted in every visit to that state.
         */
        final Map<String, Long> stateTimes = new HashMap<>();
    }

    /**
     * GATT_CONN, GATT_DISCONN, SERVICES and MTU_RSP come from gattCallback, POLL from the timer,
     * STATE_ENTRY from gotoState, and DISCONNECT from disconnect(). Each state answers each event
     * with a switch that either acts, logs it as unexpected or, in NullState, throws.
     */
    enum Event {
        GATT_CONN, GATT_DISCONN, POLL, CONNECT, DISCONNECT, INTERRUPT, READ_RSSI, STATE_ENTRY, SERVICES, MTU_RSP
    }

    /**
     * The holder is also the lock for all state changes and event dispatch. Handlers that call
     * gotoState re-enter it on the same thread, which Java's reentrant monitors allow.
     */
    final StateHolder state = new StateHolder();

    /**
     * Devices waiting to connect, so that only one GATT connection attempt runs at a time.
     */
    private static final DequeMap<BluetoothDevice> connectQueue = new DequeMap<>();

    /**
     * Base of every state. Subclasses supply the connection state, name and event handler. The
     * defaults expose no GATT and no characteristics, which makes the queue methods refuse work in
     * those states.
     */
    abstract class GattState {

        /**
         * Belongs to a single state object, so a new state starts from 0 and each timeout counts
         * only polls during the current visit.
         */
        int pollCount = 0;

        @NonNull
        abstract Connector.ConnectionState getConnectionState();

        abstract void handleEvent(@NonNull final Event event, Object... arg);

        @NonNull
        @Override
        public abstract String toString();

        @Nullable
        BluetoothGatt getGatt() {
            return null;
        }

        public BleCharacteristic getCharacteristic(BleCharacteristic.CharacteristicType type) {
            return null;
        }

        /**
         * Always a new empty map, so callers may change what they receive.
         */
        public Map<BleCharacteristic.CharacteristicType, BleCharacteristic> getCharacteristics() {
            return new HashMap<>();
        }

        /**
         * Returns the new value, so the first POLL in a state sees 1, not 0.
         */
        final long incrementPollCount() {
            pollCount++;
            return pollCount;
        }

    }

    /**
     * Initial state before a connect is requested.
     */
    final class NullState extends GattState {

        @NonNull
        @Override
        public String toString() {
            return "NULL";
        }

        @NonNull
        @Override
        Connector.ConnectionState getConnectionState() {
            return Connector.ConnectionState.CONNECTING;
        }

        /**
         * Only CONNECT is accepted here, and it starts the connect sequence. STATE_ENTRY and POLL
         * are quiet no-ops, and every other event throws AssertionError.
         */
        @Override
        final void handleEvent(@NonNull final Event event, Object... arg) {
            switch (event) {
                case STATE_ENTRY:
                    return;

                case POLL:
                    incrementPollCount();
                    return;

                case CONNECT:
                    gotoState(new WaitConnectState());
                    return;

                case GATT_CONN:
                case DISCONNECT:
                case GATT_DISCONN:
                case SERVICES:
                case READ_RSSI:
                case INTERRUPT:
                case MTU_RSP:
                    throw new AssertionError("Unexpected event " + event + " in " + this);

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Waiting for an outstanding GATT connection to complete.
     */
    final class WaitConnectState extends GattState {

        @NonNull
        @Override
        public String toString() {
            return "WAIT_CONNECT";
        }

        @NonNull
        @Override
        Connector.ConnectionState getConnectionState() {
            return Connector.ConnectionState.CONNECTING;
        }

        @Override
        final void handleEvent(@NonNull final Event event, Object... arg) {
            switch (event) {
                case STATE_ENTRY:
                    // Removing first keeps at most one entry for this device, then adds it back so
                    // it waits its turn behind devices already queued.
                    synchronized (connectQueue) {
                        connectQueue.remove(device);
                        connectQueue.add(device);
                    }
                    return;

                case POLL:
                    incrementPollCount();
                    // While Bluetooth is off, the machine stays here and checks again on the next
                    // poll.
                    if (!BluetoothUtils.isBluetoothEnabled(context)) {
                        log.error("handleEvent POLL Bluetooth not enabled");
                        return;
                    }
                    synchronized (connectQueue) {
                        // The machine moves to ConnectingState when the head is this device. An
                        // empty queue is logged but still lets it go ahead; any other device at
                        // the head makes it wait for a later poll.
                        final BluetoothDevice head = connectQueue.poll();
                        if (head == null) {
                            log.error("handleEvent POLL unexpected empty connect queue");
                        }
                        else if (!head.equals(device)) {
                            log.warn("handleEvent POLL waiting for", head.getName());
                            return;
                        }
                    }
                    gotoState(new ConnectingState());
                    return;

                // No GATT exists yet, so the machine goes straight to the final state with nothing
                // to disconnect or close.
                case DISCONNECT:
                    gotoState(new DisconnectedState(null));
                    return;

                case CONNECT:
                case GATT_CONN:
                case INTERRUPT:
                case GATT_DISCONN:
                case SERVICES:
                case READ_RSSI:
                case MTU_RSP:
                    log.error("Unexpected event", event, "in", this);
                    return;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }


    /**
     * The GATT connection attempt is in progress.
     */
    final class ConnectingState extends GattState {

        @NonNull
        @Override
        public String toString() {
            return "CONNECTING";
        }

        @NonNull
        @Override
        Connector.ConnectionState getConnectionState() {
            return Connector.ConnectionState.CONNECTING;
        }

        /**
         * Set once on entry, under its own monitor. GATT_CONN can arrive on the callback thread as
         * soon as connectGatt is called, and sharing this monitor keeps it from reading the
         * reference before it is set.
         */
        final AtomicReference<BluetoothGatt> gattRef = new AtomicReference<>();

        /**
         * Waits for the GATT connect started on entry. A connect leads on to MTU or discovery; a
         * disconnect, interrupt, Bluetooth turning off or a 60-poll timeout leads to
         * RecoveringState with a matching error.
         */
        @Override
        final void handleEvent(@NonNull final Event event, Object... arg) {
            switch (event) {
                case POLL: {
                    // Bluetooth turning off aborts the attempt. No GATT is passed to recovery, so
                    // none is closed there.
                    if (!BluetoothUtils.isBluetoothEnabled(context)) {
                        log.error("Bluetooth is off");
                        gotoState(new RecoveringState(null, Connector.ConnectionEvent.BTLE_DISABLED));
                        return;
                    }
                    final long pollCount = incrementPollCount();
                    // At poll 10 this device gives up its place in the connect queue so other
                    // devices can start connecting, while this attempt keeps waiting. That tick
                    // returns early and skips the timeout and progress checks.
                    if (pollCount == 10) {
                        synchronized (connectQueue) {
                            log.warn("Releasing connect lock");
                            connectQueue.remove(device);
                        }
                        return;
                    }
                    else if (pollCount >= 60) {
                        log.error(ConnectingState.this, "TIMEOUT");
                        gotoState(new RecoveringState(gattRef.get(), Connector.ConnectionEvent.BTLE_CONNECT_GATT_TIMEOUT));
                        return;
                    }
                    else if (pollCount % 5 == 0) {
                        log.info("Still connecting...");
                    }
                    // Nothing to do, still waiting on the GATT connection
                    return;
                }

                case GATT_CONN: {
                    final BluetoothGatt gatt;
                    synchronized (gattRef) {
                        gatt = gattRef.get();
                    }
                    // A connect callback with no stored GATT cannot continue, so it is treated as
                    // a failure and recovery starts without a GATT.
                    if (gatt == null) {
                        log.error("handleEvent", event, "unexpected gatt null");
                        gotoState(new RecoveringState(null, Connector.ConnectionEvent.BTLE_DISCOVER_SERVICES_FAILURE));
                        return;
                    }
                    if (mtuRequested.get()) {
                        log.debug("handleEvent", event, "requesting mtu");
                        gotoState(new RequestMtuState(gatt));
                    }
                    else {
                        gotoState(new DiscoveringState(gatt));
                    }
                    return;
                }

                case DISCONNECT:
                    gotoState(new DisconnectingState(gattRef.get()));
                    return;

                case GATT_DISCONN: {
                    final BluetoothGatt gatt;
                    synchronized (gattRef) {
                        gatt = gattRef.get();
                    }
                    gotoState(new RecoveringState(gatt, Connector.ConnectionEvent.BTLE_CONNECT_GATT_FAILURE));
                    return;
                }

                case INTERRUPT:
                    gotoState(new RecoveringState(gattRef.get(), Connector.ConnectionEvent.BTLE_INTERUPTED));
                    return;

                case CONNECT:
                case SERVICES:
                case READ_RSSI:
                case MTU_RSP:
                    log.error("Unexpected event", event, "in", this);
                    return;

                // Starts the connection. The result arrives later as GATT_CONN or GATT_DISCONN
                // through gattCallback.
                case STATE_ENTRY: {
                    final BluetoothGatt gatt;
                    synchronized (gattRef) {
                        gatt = connectGatt(context, device, gattCallback);
                        gattRef.set(gatt);
                    }
                    // When connectGatt fails immediately, recovery starts at once; that nested
                    // transition makes this entry's caller skip its listener notification.
                    if (gatt == null) {
                        gotoState(new RecoveringState(null, Connector.ConnectionEvent.BTLE_CONNECT_GATT_FAILURE));
                    }
                    return;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * The GATT connection was successful so service discovery is in progress.
     */
    final class DiscoveringState extends GattState {

        /**
         * The connected GATT handed over from ConnectingState or RequestMtuState, and passed on to
         * ConnectedState or RecoveringState.
         */
        @NonNull
        final BluetoothGatt gatt;

        /**
         * Holds one characteristic per type. If the services carry two characteristics that map to
         * the same type, the later one found replaces the earlier. All access is guarded by this
         * map's monitor.
         */
        final Map<BleCharacteristic.CharacteristicType, BleCharacteristic> characteristics = new EnumMap<>(BleCharacteristic.CharacteristicType.class);

        public DiscoveringState(@NonNull final BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @NonNull
        @Override
        public String toString() {
            return "DISCOVERING";
        }

        /**
         * Returns null until at least one characteristic is known, so queue requests made during
         * discovery report QUEUE_DISABLED.
         */
        @Nullable
        @Override
        BluetoothGatt getGatt() {
            synchronized (characteristics) {
                return characteristics.isEmpty() ? null : gatt;
            }
        }

        @NonNull
        @Override
        Connector.ConnectionState getConnectionState() {
            return Connector.ConnectionState.CONNECTING;
        }

        @Nullable
        @Override
        public BleCharacteristic getCharacteristic(BleCharacteristic.CharacteristicType type) {
            synchronized (characteristics) {
                return characteristics.get(type);
            }
        }

        @NonNull
        @Override
        public Map<BleCharacteristic.CharacteristicType, BleCharacteristic> getCharacteristics() {
            synchronized (characteristics) {
                return characteristics.isEmpty() ? new EnumMap<>(BleCharacteristic.CharacteristicType.class) : new EnumMap<>(characteristics);
            }
        }

        @Override
        final void handleEvent(@NonNull final Event event, Object... arg) {
            switch (event) {
                // Refreshes the cache if asked, then tries the services the platform already
                // holds. Any supported characteristic found skips discovery and goes straight to
                // ConnectedState; otherwise discoverServices is started and SERVICES is awaited.
                case STATE_ENTRY:
                    synchronized (state) {
                        if (state.refreshPending) {
                            // A failed refresh is only logged; the flag is cleared either way, so
                            // a refresh is tried at most once per request.
                            final boolean ok = refreshGattCache(gatt);
                            log.debugIf(ok, ">> GATT bluetoothGattRefresh()", ok);
                            state.refreshPending = false;
                        }
                    }
                    synchronized (characteristics) {
                        // Clears first so a state entered again does not keep stale entries.
                        // Characteristics that fromCharacteristic cannot map are logged and
                        // skipped.
                        characteristics.clear();
                        final List<BluetoothGattService> services = gatt.getServices();
                        if (services != null) {
                            for (BluetoothGattService service : services) {
                                final List<BluetoothGattCharacteristic> charList = service.getCharacteristics();
                                if (charList != null) {
                                    for (BluetoothGattCharacteristic characteristic : charList) {
                                        final BleCharacteristic ch = BleCharacteristic.fromCharacteristic(characteristic);
                                        if (ch == null) {
                                            log.info("CHAR unsupported characteristic", characteristic.getUuid());
                                        }
                                        else {
                                            log.info("CHAR", ch, BtleStrings.propertiesText(ch.characteristic.getProperties()));
                                            characteristics.put(ch.type, ch);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (characteristics.size() > 0) {
                        log.debug("Pre discovery characteristics found");
                        final EnumSet<BleCharacteristic.CharacteristicType> set = EnumSet.copyOf(characteristics.keySet());
                        assert set != null;
                        listener.onCharacteristicsDiscovered(set);
                        // ConnectedState wraps this same map read-only rather than copying it, and
                        // no further changes are made to it once the state has changed.
                        gotoState(new ConnectedState(gatt, characteristics));
                        return;
                    }
                    // A false return means discovery never started, so recovery starts at once
                    // rather than waiting for the 20-poll timeout.
                    if (gatt.discoverServices()) {
                        log.debug(">> GATT discoverServices() OK");
                    }
                    else {
                        log.error(">> GATT discoverServices() FAIL");
                        gotoState(new RecoveringState(gatt, Connector.ConnectionEvent.BTLE_DISCOVER_SERVICES_FAILURE));
                        return;
                    }
                    return;

                case SERVICES:
                    // arg[0] is the Boolean passed by servicesDiscovered, true when the GATT
                    // status was success.
                    final Boolean ok = (Boolean) arg[0];
                    assert ok != null;
                    if (ok) {
                        synchronized (characteristics) {
                            characteristics.clear();
                            final List<BluetoothGattService> services = gatt.getServices();
                            if (services != null) {
                                for (BluetoothGattService service : services) {
                                    final List<BluetoothGattCharacteristic> charList = service.getCharacteristics();
                                    if (charList != null) {
                                        for (BluetoothGattCharacteristic characteristic : charList) {
                                            final BleCharacteristic ch = BleCharacteristic.fromCharacteristic(characteristic);
                                            if (ch == null) {
                                                log.info("CHAR unsupported characteristic", characteristic.getUuid());
                                            }
                                            else {
                                                log.info("CHAR", ch, BtleStrings.propertiesText(ch.characteristic.getProperties()));
                                                characteristics.put(ch.type, ch);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A successful discovery leads to ConnectedState even when no supported
                        // characteristic was found. In that case the listener gets no
                        // onCharacteristicsDiscovered call, and the queue methods report
                        // CHAR_NOT_FOUND.
                        if (characteristics.size() > 0) {
                            final EnumSet<BleCharacteristic.CharacteristicType> set = EnumSet.copyOf(characteristics.keySet());
                            assert set != null;
                            listener.onCharacteristicsDiscovered(set);
                        }
                        // The discovery was successful
                        gotoState(new ConnectedState(gatt, characteristics));
                    }
                    else {
                        gotoState(new RecoveringState(gatt, Connector.ConnectionEvent.BTLE_DISCOVER_SERVICES_FAILURE));
                    }
                    return;

                case POLL:
                    final long pollCount = incrementPollCount();
                    // Discovery is given 20 polls before recovery starts, with a progress line at
                    // polls 5, 10 and 15.
                    if (pollCount >= 20) {
                        log.error(DiscoveringState.this, "TIMEOUT");
                        gotoState(new RecoveringState(gatt, Connector.ConnectionEvent.BTLE_DISCOVER_SERVICES_TIMEOUT));
                    }
                    else if (pollCount % 5 == 0) {
                        log.info("Still discovering...");
                    }
                    return;

                case DISCONNECT:
                    gotoState(new DisconnectingState(gatt));
                    return;

                case GATT_DISCONN:
                    // Use existing GATT reference
                    gotoState(new RecoveringState(gatt, Connector.ConnectionEvent.BTLE_CONNECTION_LOST));
                    return;

                case INTERRUPT:
                    // Use existing GATT reference
                    gotoState(new RecoveringState(gatt, Connector.ConnectionEvent.BTLE_INTERUPTED));
                    return;

                case GATT_CONN:
                case CONNECT:
                case MTU_RSP:
                case READ_RSSI:
                    log.error("Unexpected event", event, "in", this);
                    return;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * The discovery was successful and the device can be used.
     */
    final class ConnectedState extends GattState {

        @NonNull
        final BluetoothGatt gatt;

        @NonNull
        private final Map<BleCharacteristic.CharacteristicType, BleCharacteristic> characteristics;

        /**
         * The map is wrapped read-only, so code holding this state cannot change it. Callers of
         * getCharacteristics receive copies.
         */
        private ConnectedState(@NonNull final BluetoothGatt gatt, @NonNull final Map<BleCharacteristic.CharacteristicType, BleCharacteristic> characteristics) {
            this.gatt = gatt;
            this.characteristics = Collections.unmodifiableMap(characteristics);
        }

        @NonNull
        @Override
        public String toString() {
            return "CONNECTED";
        }

        @NonNull
        @Override
        Connector.ConnectionState getConnectionState() {
            return Connector.ConnectionState.CONNECTED;
        }

        @NonNull
        @Override
        BluetoothGatt getGatt() {
            return gatt;
        }

        @Nullable
        @Override
        public BleCharacteristic getCharacteristic(BleCharacteristic.CharacteristicType type) {
            return characteristics.get(type);
        }

        @NonNull
        @Override
        public Map<BleCharacteristic.CharacteristicType, BleCharacteristic> getCharacteristics() {
            return characteristics.isEmpty() ? new EnumMap<>(BleCharacteristic.CharacteristicType.class) : new EnumMap<>(characteristics);
        }

        @Override
        final void handleEvent(@NonNull final Event event, Object... arg) {
            switch (event) {
                // Reaching this state ends the connection lifecycle, so this device's
                // connect-queue entry is removed to let other devices connect.
                case STATE_ENTRY:
                    // Connect lock is only held during connection lifecycle
                    synchronized (connectQueue) {
                        connectQueue.remove(device);
                    }
                    return;

                case POLL:
                    final long pollCount = incrementPollCount();
                    // Passes the running count to the listener on every tick. Only this state
                    // reports polls outward.
                    listener.onPoll(pollCount);
                    return;

                case DISCONNECT:
                    gotoState(new DisconnectingState(gatt));
                    return;

                case GATT_DISCONN:
                    // Use existing GATT reference
                    gotoState(new RecoveringState(gatt, Connector.ConnectionEvent.BTLE_CONNECTION_LOST));
                    return;

                case INTERRUPT:
                    // Use existing GATT reference
                    gotoState(new RecoveringState(gatt, Connector.ConnectionEvent.BTLE_INTERUPTED));
                    return;

                case CONNECT:
                case GATT_CONN:
                case MTU_RSP:
                case SERVICES:
                    log.error("Unexpected event", event, "in", this);
                    return;

                // Queues an RSSI read under the fixed key "RSSI", which remoteRssiRead uses to
                // hand the reading back.
                case READ_RSSI:
                    BleCommandQueue.enqueue(new CommandQueue.Command(device, "RSSI", null, 2_000, 1) {
                        @Override
                        public int getStatusCode() {
                            // Uses the GATT captured by this ConnectedState when the command was
                            // made, not whatever state is current at send time.
                            final boolean ok = gatt.readRemoteRssi();
                            log.infoIf(ok, ">> GATT readRemoteRssi", Strings.toStatusText(ok));
                            return ok ? CommandQueue.SendStatus.SENT_OK : CommandQueue.SendStatus.SEND_FAIL;
                        }

                        @Override
                        protected void onResponse(@NonNull Object o) {
                            final Integer rssi = (Integer) o;
                            assert rssi != null;
                            log.info("<< GATT readRemoteRssi OK", rssi);
                            listener.onRssi(rssi);
                        }

                        @Override
                        protected void onGiveUp() {
                            // Failure is only logged; the listener gets no RSSI callback in this
                            // case.
                            log.error("<< GATT readRemoteRssi FAILED");
                        }
                    });
                    return;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Asks the platform to disconnect, then waits for GATT_DISCONN or 10 polls. Either one leads
     * to DisconnectedState, which closes the GATT.
     */
    final class DisconnectingState extends GattState {

        @Nullable
        private final BluetoothGatt gatt;

        DisconnectingState(@Nullable final BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @NonNull
        @Override
        public String toString() {
            return "DISCONNECTING";
        }

        @NonNull
        @Override
        Connector.ConnectionState getConnectionState() {
            return Connector.ConnectionState.DISCONNECTING;
        }

        @Override
        final void handleEvent(@NonNull final Event event, Object... arg) {
            switch (event) {
                case STATE_ENTRY:
                    // Connect lock is only held during connection lifecycle
                    synchronized (connectQueue) {
                        connectQueue.remove(device);
                    }
                    if (gatt != null) {
                        try {
                            log.debug(">> GATT disconnect");
                            // A SecurityException is logged and the machine keeps waiting, so the
                            // 10-poll timeout still carries it to DisconnectedState.
                            gatt.disconnect();
                        }
                        catch (SecurityException sx) {
                            log.error("handleEvent SecurityException calling disconnect", sx);
                        }
                    }
                    // Disconnected will follow
                    return;

                case POLL:
                    final long pollCount = incrementPollCount();
                    // After 10 polls the machine stops waiting for the callback and goes on to
                    // close the GATT anyway.
                    if (pollCount >= 10) {
                        log.error(DisconnectingState.this, "TIMEOUT");
                        gotoState(new DisconnectedState(gatt));
                        return;
                    }
                    else if (pollCount % 5 == 0) {
                        log.info("Still disconnecting...");
                    }
                    return;

                case GATT_DISCONN:
                    gotoState(new DisconnectedState(gatt));
                    return;

                // A second DISCONNECT while disconnecting is logged and ignored rather than
                // restarting the sequence.
                case SERVICES:
                case CONNECT:
                case GATT_CONN:
                case MTU_RSP:
                case DISCONNECT:
                case INTERRUPT:
                case READ_RSSI:
                    log.error("Unexpected event", event, "in", this);
                    return;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * The GATT object is closed so the device is effectively disconnected.
     * This is the only final state.
     * The state machine CANNOT be reset.
     */
    final class DisconnectedState extends GattState {

        @Nullable
        final BluetoothGatt gatt;

        DisconnectedState(@Nullable final BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @NonNull
        @Override
        public String toString() {
            return "DISCONNECTED";
        }

        @NonNull
        @Override
        Connector.ConnectionState getConnectionState() {
            return Connector.ConnectionState.DISCONNECTED;
        }

        @Override
        final void handleEvent(@NonNull final Event event, Object... arg) {
            switch (event) {
                // Releases the connect-queue entry, closes the GATT if there is one, requests a
                // garbage collection, and stops the callback looper's thread. After this, every
                // event is only logged as unexpected.
                case STATE_ENTRY:
                    // Connect lock is only held during connection lifecycle
                    synchronized (connectQueue) {
                        connectQueue.remove(device);
                    }
                    // gatt is null when this state is reached from WaitConnectState or
                    // RecoveringState, where there is no connection or it was already closed.
                    if (gatt != null) {
                        log.debug(">> GATT close");
                        gatt.close();
                    }
                    System.gc();

                    // Stop the GATT callback thread
                    final GattLogger looper = gattCallback.looper;
                    // Clearing the thread and handler references under threadState's lock means a
                    // second entry finds null and only logs a warning instead of quitting twice.
                    synchronized (looper.threadState) {
                        if (looper.threadState.thread != null) {
                            looper.threadState.thread.quit();
                            looper.threadState.thread = null;
                            looper.threadState.handler = null;
                        }
                        else {
                            GattLogger.log.warn("stop already stopped");
                        }
                    }
                    return;

                case CONNECT:
                case GATT_CONN:
                case MTU_RSP:
                case SERVICES:
                case GATT_DISCONN:
                case POLL:
                case DISCONNECT:
                case INTERRUPT:
                case READ_RSSI:
                    log.error("Unexpected event", event, "in", this);
                    return;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * The state machine is going to reconnect.
     * The GATT object is closed and, once enough polls have passed, a new connection is queued.
     */
    final class RecoveringState extends GattState {

        /**
         * May be null when the failure happened before connectGatt returned a GATT.
         */
        final BluetoothGatt gatt;
        /**
         * The limit in force when this recovery started, kept so the reset of state.recoveryLimit
         * to 8 does not change this recovery's wait.
         */
        final int savedRecoveryLimit;

        /**
         * Runs while the caller holds the state lock, and reports the error to the listener before
         * gotoState installs this state.
         */
        public RecoveringState(@Nullable final BluetoothGatt gatt, @NonNull final Connector.ConnectionEvent error) {
            this.gatt = gatt;
            synchronized (state) {
                savedRecoveryLimit = state.recoveryLimit;
                state.recoveryLimit = 8;
            }
            listener.onError(error);
        }

        @NonNull
        @Override
        public String toString() {
            return "RECOVERING";
        }

        @NonNull
        @Override
        Connector.ConnectionState getConnectionState() {
            return Connector.ConnectionState.CONNECTING;
        }

        @Override
        final void handleEvent(@NonNull final Event event, Object... arg) {
            switch (event) {
                case STATE_ENTRY:
                    // Connect lock is only held during connection lifecycle
                    synchronized (connectQueue) {
                        connectQueue.remove(device);
                    }
                    // There may be a null gatt here during initial connection
                    if (gatt != null) {
                        log.debug(">> GATT disconnect");
                        // Both disconnect and close are called so the old connection is torn down
                        // before a new one is queued. Unlike DisconnectingState, this state does
                        // not wait for a disconnect callback.
                        gatt.disconnect();
                        log.debug(">> GATT close");
                        gatt.close();
                    }
                    return;

                case POLL:
                    final long pollCount = incrementPollCount();
                    // With the default limit of 8, the eighth poll in recovery moves the machine
                    // back to WaitConnectState, which rejoins the connect queue.
                    if (pollCount >= savedRecoveryLimit) {
                        // Recovery complete, queue a new connect
                        log.debug("RECOVERY COMPLETE");
                        gotoState(new WaitConnectState());
                    }
                    return;

                // The GATT was already closed on entry, so late disconnect or interrupt signals
                // are dropped without a log line.
                case GATT_DISCONN:
                case INTERRUPT:
                    return;

                case CONNECT:
                case GATT_CONN:
                case SERVICES:
                case MTU_RSP:
                case READ_RSSI:
                    log.error("Unexpected event", event, "in", this);
                    return;

                // Passes a null GATT because entry already closed the old one, so
                // DisconnectedState does not close it twice.
                case DISCONNECT:
                    gotoState(new DisconnectedState(null));
                    return;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * An optional step between connecting and discovery. Every way out except a disconnect,
     * interrupt or connection loss leads to DiscoveringState, so MTU failure never blocks the
     * connection.
     */
    final class RequestMtuState extends GattState {

        final BluetoothGatt gatt;

        protected RequestMtuState(@NonNull final BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @NonNull
        @Override
        public String toString() {
            return "REQUEST_MTU";
        }

        @NonNull
        @Override
        Connector.ConnectionState getConnectionState() {
            return Connector.ConnectionState.CONNECTING;
        }

        @Override
        final void handleEvent(@NonNull final Event event, Object... arg) {
            switch (event) {
                case STATE_ENTRY:
                    // requestMtu exists only from API 21 (Lollipop). Older devices and a refused
                    // request both go straight to discovery.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final int mtu = 512;
                        if (gatt.requestMtu(mtu)) {
                            log.debug(">> GATT requestMtu(" + mtu + ") OK");
                        }
                        else {
                            log.error(">> GATT requestMtu(" + mtu + ") FAIL");
                            gotoState(new DiscoveringState(gatt));
                        }
                    }
                    else {
                        gotoState(new DiscoveringState(gatt));
                    }
                    return;

                // Any MTU response, successful or not, moves on to discovery; mtuChanged logs the
                // status only.
                case MTU_RSP:
                    gotoState(new DiscoveringState(gatt));
                    return;

                case POLL:
                    final long pollCount = incrementPollCount();
                    // After 10 polls without a response, discovery starts anyway rather than
                    // recovery.
                    if (pollCount >= 10) {
                        log.error(RequestMtuState.this, "TIMEOUT");
                        gotoState(new DiscoveringState(gatt));
                    }
                    else if (pollCount % 5 == 0) {
                        log.info("Still requesting mtu...");
                    }
                    return;

                case DISCONNECT:
                    gotoState(new DisconnectingState(gatt));
                    return;

                case GATT_DISCONN:
                    gotoState(new RecoveringState(gatt, Connector.ConnectionEvent.BTLE_CONNECTION_LOST));
                    return;

                case INTERRUPT:
                    // Use existing GATT reference
                    gotoState(new RecoveringState(gatt, Connector.ConnectionEvent.BTLE_INTERUPTED));
                    return;

                case CONNECT:
                case GATT_CONN:
                case SERVICES:
                case READ_RSSI:
                    log.error("Unexpected event", event, "in", this);
                    return;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Scanning runs while the machine reports CONNECTING, as set in gotoState. The scan host logs
     * results for this machine's device and ignores all others.
     */
    private final BtleScanner scanner = BtleScanner.create(new BtleScanner.ScanHost() {
        @NonNull
        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void onScanResult2(@NonNull String tag, @NonNull BluetoothDevice device, int rssi, @NonNull AntSensors.BleDeviceKind deviceKind, @NonNull BtleAdvData advData) {
            // Scan results for other devices are ignored entirely.
            if (device.equals(BtleGattStateMachine.this.device)) {
                final String deviceText;
                if (device != null) {
                    final StringBuilder builder = new StringBuilder("BluetoothDevice [").append(device.getName()).append(" ")
                            .append(device.getAddress()).append(" ");
                    final int bondState = device.getBondState();
                    final String bondText;
                    // Maps the platform's bond-state constants to short names; any other value is
                    // shown as UNKNOWN_ followed by its number.
                    switch (bondState) {
                        case BluetoothDevice.BOND_NONE:
                            bondText = "NONE";
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            bondText = "BONDING";
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            bondText = "BONDED";
                            break;
                        default:
                            bondText = "UNKNOWN_" + bondState;
                            break;
                    }
                    deviceText = builder.append(bondText).append("]").toString();
                }
                else {
                    deviceText = "null";
                }
                log.verbose("<< BTLEStackScanner onDiscoveryResult", deviceText);
            }
        }
    });

    /**
     * The single entry point for events from the timer, the callbacks and public calls. Holding
     * the state lock lets only one handler run at a time and keeps state.current fixed while it
     * runs.
     */
    final void handleEvent(@NonNull final Event event, @Nullable final Object... arg) {
        // Events are dispatched while holding a lock on the state
        synchronized (state) {
            state.current.handleEvent(event, arg);
        }
    }

    /**
     * Installs the next state, updates the time totals, and restarts the poll timer. It clears
     * queued commands when the state is not busy, stops the timer for terminal states, and starts
     * or stops scanning. Last it runs the entry action and notifies the listener.
     */
    private void gotoState(@NonNull final GattState next) {
        synchronized (state) {
            final GattState previous = state.current;
            state.current = next;
            final String previousName = previous.toString();
            // Adds the leaving state's poll count to its name's total. For example, leaving
            // CONNECTING after 7 polls when 3 were recorded before stores 10.
            final Long total = state.stateTimes.get(previousName);
            final Long updated = (total == null ? 0L : total) + previous.pollCount;
            state.stateTimes.put(previousName, updated);
            log.debug("gotoState", previous, ">>", next);
            for (Map.Entry<String, Long> entry : state.stateTimes.entrySet()) {
                // Each stored poll count is shown as that many seconds, using the timer's
                // one-second period, formatted as minutes and seconds.
                final long seconds = entry.getValue();
                log.info("gotoState time in state", entry.getKey(), Duration.format(seconds * 1000L, "[M]:[SS]"));
            }
        }
        // The timer is started on every transition, then stopped again below when the new state is
        // terminal.
        pollTimer.start();
        log.info("" + next.toString());
        if (!next.getConnectionState().isBusy()) {
            // Commands queued for this device are dropped whenever the new state is not busy, so
            // they are not sent over a connection that is going away; the count removed is logged.
            final int removed = BleCommandQueue.clearClient(device);
            log.debug("gotoState", next, removed, "cmds removed from queue");
        }
        if (next.getConnectionState().isTerminal()) {
            pollTimer.stop();
        }
        // Discovery scanning runs in every state that reports CONNECTING and stops in all others.
        if (next.getConnectionState() == Connector.ConnectionState.CONNECTING) {
            final ResultHolder.Result result = scanner.startDiscovery();
            log.debugIf(result.isSuccess(), "gotoState startDiscovery", result);
        }
        else {
            log.debug("gotoState stopDiscovery");
            scanner.stopDiscovery();
        }
        // The entry action runs only after the timer and scan settings for the new state are in
        // place. If the entry action moves to another state, that nested gotoState notifies the
        // listener and this call does not.
        next.handleEvent(Event.STATE_ENTRY);
        final boolean stillCurrent;
        synchronized (state) {
            stillCurrent = state.current == next;
        }
        if (stillCurrent) {
            listener.onStateChanged(next.getConnectionState());
        }
    }

    /**
     * Read and write keys use different prefixes, so a read and a write on the same UUID never
     * match each other's responses.
     */
    private static final String readCharacteristicKey(@NonNull final UUID uuid) {
        return "READ-" + uuid.toString();
    }

    private static final String writeCharacteristicKey(@NonNull final UUID uuid) {
        return "WRITE-" + uuid.toString();
    }

    /**
     * The extra "-<descriptor uuid>" part makes descriptor keys differ from the plain
     * characteristic write key built from the same characteristic UUID.
     */
    private static final String writeDescriptorKey(@NonNull final UUID uuid, @NonNull final UUID uuid2) {
        return "WRITE-" + uuid.toString() + "-" + uuid2.toString();
    }

    /**
     * Turns platform callbacks into events or command-queue responses. Connection, service and MTU
     * results go through handleEvent; read, write, descriptor and RSSI results are matched to
     * queued commands by key.
     */
    private final BtleGattCallback gattCallback = new BtleGattCallback() {
        @Override
        protected void mtuChanged(int mtu, int status) {
            // MTU_RSP is posted whatever the status; the status and MTU are only logged.
            final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            log.debugIf(ok, "<< GATT onMaxPacketSizeChanged", BtleStrings.gattStatusText(status), mtu);
            handleEvent(Event.MTU_RSP);
        }

        @Override
        public void characteristicChanged(@NonNull final UUID uuid, @NonNull final byte[] value) {
            // Notifications skip both the state machine and the command queue; unknown UUIDs are
            // logged and dropped.
            final BleCharacteristic.CharacteristicType tCharNumber = BleCharacteristic.CharacteristicType.fromUuid(uuid);
            if (tCharNumber == null) {
                log.error("onCharChanged unrecognized characteristic", uuid);
                return;
            }
            listener.onCharacteristicChanged(tCharNumber, value);
        }

        @Override
        public void characteristicRead(@NonNull final UUID uuid, int status, @NonNull byte[] value) {
            final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            log.verbose("<< GATT onCharRead", BtleStrings.gattStatusText(status), uuid);
            // Rebuilds the read key from the UUID so the queue can find the pending queueRead
            // command for this device, passing success and the bytes.
            String key = readCharacteristicKey(uuid);
            BleCommandQueue.findCmdResponse(device, key, ok, value);
        }

        @Override
        public void characteristicWritten(@NonNull final UUID uuid, int status) {
            final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            log.verbose("<< GATT onCharWrite", BtleStrings.gattStatusText(status), uuid);
            // Matches the confirmation to the pending queueWrite command for the same
            // characteristic, passing only success or failure.
            String key = writeCharacteristicKey(uuid);
            BleCommandQueue.findCmdResponse(device, key, ok);
        }

        @Override
        public void connectionStateChanged(int status, int newState) {
            final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            final String stateText;
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    stateText = "STATE_DISCONNECTED";
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    stateText = "STATE_CONNECTING";
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    stateText = "STATE_CONNECTED";
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    stateText = "STATE_DISCONNECTING";
                    break;
                default:
                    stateText = "UNKNOWN " + Integer.toString(newState);
                    break;
            }
            log.debugIf(ok, "<< GATT onConnectionStateChanged", BtleStrings.gattStatusText(status), stateText);
            // The event follows newState alone, whatever the status. STATE_CONNECTING,
            // STATE_DISCONNECTING and unknown values are only logged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                handleEvent(Event.GATT_CONN);
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handleEvent(Event.GATT_DISCONN);
            }
        }

        @Override
        public void descriptorWritten(@NonNull final UUID characteristicUUID, @NonNull final UUID descriptorUUID, int status) {
            final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            log.verbose("<< GATT onDescripWrite", BtleStrings.gattStatusText(status), characteristicUUID, descriptorUUID);
            // Matches the confirmation to the pending queueSetNotification command for the same
            // characteristic and descriptor.
            String key = writeDescriptorKey(characteristicUUID, descriptorUUID);
            BleCommandQueue.findCmdResponse(device, key, ok);
        }

        @Override
        public void remoteRssiRead(int rssi, int status) {
            final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            log.verbose("<< GATT onRssiRead", BtleStrings.gattStatusText(status), rssi);
            // The fixed "RSSI" key matches the command queued by ConnectedState on READ_RSSI, and
            // the reading is handed over as the response object.
            BleCommandQueue.findCmdResponse(device, "RSSI", ok, rssi);
        }

        @Override
        public void servicesDiscovered(@NonNull BluetoothGatt gatt, int status) {
            final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            // A null service list is replaced by an empty one only to count services for the log;
            // DiscoveringState reads the services again from the GATT itself.
            List<BluetoothGattService> services = gatt.getServices();
            if (services == null) {
                services = new ArrayList<>();
            }
            log.infoIf(ok, "<< GATT onServDiscovered", BtleStrings.gattStatusText(status), services.size(), "services");
            // Passes success as arg[0], which DiscoveringState reads as a Boolean to choose
            // ConnectedState or RecoveringState.
            handleEvent(Event.SERVICES, ok);
        }
    };
}
