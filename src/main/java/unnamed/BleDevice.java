/*
 * Connects to a BLE product through a GATT state machine and passes its events to registered
 * helpers and the device callback. gattCallback sends state changes to every helper before the
 * callback. It decodes notifications and successful reads into packets for onEvent, and on
 * discovery it registers helpers and enables notifications for the types the product supports.
 * requestExclusiveMode and releaseExclusiveMode let one named client at a time narrow
 * notifications to its own types and later restore the supported set. disconnect can defer the
 * GATT disconnect by ten seconds, and DeviceCallbacks is the host object handed to helpers.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import unnamed.BleCharacteristic.CharacteristicType;
import unnamed.BtleGattStateMachine.Event;
import unnamed.Capability.CapabilityType;
import unnamed.Connector.ConnectionState;

public final class BleDevice extends DeviceBase
{
    /**
     * The main GATT state machine
     */
    public final BtleGattStateMachine gatt;

    /**
     * The device's connection parameters
     */
    private final BtleConnectionParams params;

    /**
     * One instance is shared as host by every helper registered here, and helpers reach the device
     * and its connection state through it.
     */
    final DeviceCallbacks callbacks = new DeviceCallbacks();

    /* client currently holding exclusive notification access */
    private final ExclusiveState exclusive = new ExclusiveState();

    /**
     * Receives events from the GATT state machine
     */
    private final BtleGattStateMachine.Listener gattCallback =
        new BtleGattStateMachine.Listener()
    {
        @Override
        public void onStateChanged(ConnectionState toState)
        {
            // Helpers see the new state before callback.onStateChanged, so they are updated by the
            // time the outer callback reacts.
            for (BaseHelper helper : helpers.values()) {
                helper.onConnectionStateChanged(toState);
            }
            callback.onStateChanged(toState);
        }

        @Override
        public void onCharacteristicChanged(BleCharacteristic.CharacteristicType type,
            byte[] data)
        {
            // Data that the decoder turns into null is dropped.
            Packet packet = CharacteristicDecoder.decode(type, data);
            if (packet != null) {
                onEvent(packet);
            }
        }

        // Poll counts and RSSI readings are not acted on.
        @Override
        public void onPoll(long pollCount)
        {
        }

        @Override
        public void onRssi(int rssi)
        {
        }

        @Override
        public void onError(Connector.ConnectionEvent event)
        {
            // Connection errors reach the device callback through onCommand.
            callback.onCommand(event);
        }

        @Override
        public void onCharacteristicRead(BleCharacteristic.CharacteristicType type,
            boolean success, byte[] data)
        {
            // Failed reads are dropped; successful ones take the same decode path as
            // notifications.
            if (success) {
                onCharacteristicChanged(type, data);
            }
        }

        /**
         * Turns on the notifications of every characteristic used on this product, as
         * releaseExclusiveMode does.
         */
        @Override
        public void onCharacteristicsDiscovered(Set<CharacteristicType> types)
        {
            // Decoder-built helpers are registered first, then control-point helpers, which also
            // take the context.
            CharacteristicDecoder.registerHelpers(BleDevice.this, callbacks, gatt, types);
            CharacteristicDecoder.registerControlPointHelpers(BleDevice.this, callbacks, context, types);
            // The device-info and firmware helpers are added only when none is registered yet, so
            // a repeated discovery skips them.
            if (getHelper(DeviceInfoHelper.class) == null) {
                registerHelper(new DeviceInfoHelper(context, getName(), callbacks, BleDevice.this));
            }
            if (types.contains(CharacteristicType.FIRMWARE_CONTROL_POINT) && getFirmwareUpgrade() == null) {
                registerHelper(new FirmwareControlPointManager(callbacks, CharacteristicType.FIRMWARE_CONTROL_POINT, context));
            }
            // Unsupported types are left untouched here; unlike releaseExclusiveMode, nothing is
            // disabled.
            for (CharacteristicType t : types) {
                if (t.isSupportedOn(params.getDeviceType())) {
                    setNotif(t, true);
                }
            }
        }
    };

    /** Logging */
    final Logger log;

    public BleDevice(Context ctx, BtleConnectionParams params, DeviceCallback cb)
    {
        super(ctx, params, cb);
        String name = params.getName();
        this.log = new Logger("BTLEDevice-" + name);
        this.params = params;
        // build the state machine
        this.gatt = new BtleGattStateMachine(ctx, params.device, name, gattCallback);

        // For this one product type the MTU request flag is set when the device is built, before
        // any connect.
        if (params.getDeviceType() == ProductType.WAHOO_BOLT) {
            this.gatt.log.debug("setRequestMtu", true);
            this.gatt.mtuRequested.set(true);
        }
    }

    @Override
    public void disconnect()
    {
        // needsDelay becomes true if an upgrade is cancelled or a shutdown is sent, and both
        // checks run even after the first has set it.
        FirmwareControlPointManager firmware = getFirmwareUpgrade();
        boolean needsDelay = false;

        if (firmware != null && firmware.isUpgradeInProgress()) {
            log.warn("disconnect firware upgrade in progress, cancel and delay disconnect");
            FirmwareControlPointManager.LOG.debug("cancelFirmwareUpgrade");
            AbstractFirmwareControlPointHelper upgradeTask = firmware.getWorker();
            // The worker may be null; the delay still applies because an upgrade was reported in
            // progress.
            if (upgradeTask != null) {
                upgradeTask.reset();
            }
            needsDelay = true;
        }

        // The display helper's timer is stopped and every page queue is cleared under
        // displayState's lock, so pending display updates are dropped.
        RflktDisplayHelper rflktmgr = (RflktDisplayHelper) getHelper(RflktDisplayHelper.class);
        if (rflktmgr != null) {
            RflktDisplayHelper.log.debug("clearUpdateQueue");
            rflktmgr.elementUpdateTimer.stop();
            synchronized (rflktmgr.displayState) {
                for (RflktDisplayHelper.PageQueue page : rflktmgr.displayState.pageQueues) {
                    page.queue.clear();
                }
            }
        }

        // For the product type checked here, a shutdown is sent only when its helper is
        // registered; without the helper no delay is added.
        if (connectionParams.getDeviceType() == ProductType.TIMEX_M054) {
            WccpHelper wccpmgr = (WccpHelper) getHelper(WccpHelper.class);
            if (wccpmgr != null) {
                log.warn("disconnect device is timex, send shutdown and delay disconnect");
                wccpmgr.sendShutdown();
                needsDelay = true;
            }
        }

        log.debug("disconnect delayDisconnect=", needsDelay);

        // The delayed disconnect runs 10000 ms later on a handler from LogHandler.create, giving
        // the cancel or shutdown writes that long before the link drops.
        if (needsDelay) {
            log.debug("disconnect delaying disconnect");
            LogHandler.create("BTLEDevice-delayDisconnect").postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    log.debug("disconnect delay complete");
                    gatt.disconnect();
                }
            }, 10000);
        } else {
            log.debug("disconnect");
            gatt.disconnect();
        }
    }

    @Override
    public ConnectionState getState()
    {
        // State is not stored here; it is always read from the state machine.
        return gatt.getState();
    }

    @Override
    public Logger getLogger()
    {
        return this.log;
    }

    public FirmwareControlPointManager getFirmwareUpgrade()
    {
        return (FirmwareControlPointManager) this.getHelper(FirmwareControlPointManager.class);
    }

    @Override
    public void connect()
    {
        log.debug("init");
        gatt.log.debug("connect");
        // The CONNECT event goes to the state machine before the connection helper is created,
        // registered and told to register the connection.
        gatt.handleEvent(Event.CONNECT);

        ConnectionHelper helper = new ConnectionHelper(callbacks);
        registerHelper(helper);
        helper.registerConnection();
    }

    /**
     * cleanDiscovery can only set the refresh flag here; discovery clears it. The recovery limit
     * is set to 2 and the event is processed inside the same lock, so the state machine sees both
     * values together.
     */
    public void interrupt(boolean cleanDiscovery, String reason)
    {
        log.debug("interupt cleanDiscovery=" + cleanDiscovery, reason);
        gatt.log.debug("interupt cleanDiscovery=" + cleanDiscovery, reason);
        synchronized (gatt.state) {
            if (cleanDiscovery) {
                gatt.state.refreshPending = true;
            }
            gatt.state.recoveryLimit = 2;
            gatt.handleEvent(Event.INTERRUPT);
        }
    }

    public QueueResult setNotif(CharacteristicType t, boolean notif)
    {
        // true maps to NOTIF and false to DISABLE; callers only log the returned QueueResult.
        return gatt.queueSetNotification(t, notif ? NotifMode.NOTIF : NotifMode.DISABLE);
    }

    public boolean releaseExclusiveMode(String clientName)
    {
        // Only the current holder may release; a null holder or a different name is reported to
        // analytics and returns false with nothing changed.
        synchronized (exclusive) {
            if (exclusive.clientName == null ||
                !exclusive.clientName.equals(clientName)) {
                Analytics.sendError(context, "BTLEGatt", "releaseExclusiveMode",
                    "Invalid client: existing", exclusive.clientName,
                    ", requesting", clientName);
                return false;
            }

            log.debug("releaseExclusiveMode", clientName);
            // Clearing the holder is the only step done under the lock.
            exclusive.clientName = null;
        }

        ProductType dt = params.getDeviceType();

        Set<CharacteristicType> types = gatt.getCharacteristics();

        // Unsupported types are disabled before supported ones are enabled. This leaves
        // notifications matching the product's supported set, even if an exclusive client had
        // turned on an unsupported type.
        for (CharacteristicType t : types) {
            if (!t.isSupportedOn(dt)) {
                QueueResult r = setNotif(t, false);
                log.verboseIf(r.isOk(), "releaseExclusiveMode queueSetNotif", t, "DISABLE",
                    r.isOk() ? "OK" : "FAILED");
            }
        }

        for (CharacteristicType t : types) {
            if (t.isSupportedOn(dt)) {
                QueueResult r = setNotif(t, true);
                log.verboseIf(r.isOk(), "releaseExclusiveMode queueSetNotif", t, "ENABLE",
                    r.isOk() ? "OK" : "FAILED");
            }
        }

        return true;
    }

    public boolean requestExclusiveMode(String clientName,
        CharacteristicType... exclusiveUuids)
    {
        synchronized (exclusive) {
            // A repeated request by the holder returns true without reapplying notifications; a
            // request while another client holds it returns false.
            if (exclusive.clientName != null) {
                if (exclusive.clientName.equals(clientName)) {
                    log.warn("requestExclusiveMode", clientName, "already exclusive");
                    return true;
                }
                log.error("requestExclusiveMode cannot enter", clientName,
                    "busy with", exclusive.clientName);
                return false;
            } else {
                log.debug("requestExclusiveMode", clientName);
                exclusive.clientName = clientName;
            }
        }

        // With no types given, every characteristic is disabled.
        List<CharacteristicType> exclusiveList = Arrays.asList(exclusiveUuids);

        Set<CharacteristicType> types = gatt.getCharacteristics();

        // disable all other
        for (CharacteristicType t : types) {
            if (!exclusiveList.contains(t)) {
                QueueResult r = setNotif(t, false);
                log.verboseIf(r.isOk(), "requestExclusiveMode queueSetNotif", t, "DISABLE",
                    r.isOk() ? "OK" : "FAILED");
            }
        }

        // now know only subscribed ones enabled
        for (CharacteristicType t : types) {
            if (exclusiveList.contains(t)) {
                QueueResult r = setNotif(t, true);
                log.verboseIf(r.isOk(), "requestExclusiveMode queueSetNotif", t, "ENABLE",
                    r.isOk() ? "OK" : "FAILED");
            }
        }

        return true;
    }

    @Override
    public String toString()
    {
        // The address shown is the connection params identifier.
        return "BTLEDevice [name=" + getName() + ", addr=" +
            this.connectionParams.getIdentifier() + "]";
    }

    /**
     * A null clientName means no client holds exclusive mode; the instance is also the lock for
     * both exclusive methods.
     */
    private final class ExclusiveState
    {
        String clientName = null;
    }

    /**
     * Implements the host interfaces for control-point, connection and firmware helpers by
     * delegating to the enclosing device and its params.
     */
    final class DeviceCallbacks implements ControlPointHelper.ControlPointHost,
        ConnectionHelper.ConnectionHost,
        FirmwareControlPointManager.Callback
    {

        @Override
        public ProductType getMode()
        {
            return connectionParams.getDeviceType();
        }

        @Override
        public void onFirmwareVersion(String version)
        {
            // A reported firmware version triggers interrupt without forcing a fresh discovery,
            // and the version serves as the reason.
            interrupt(false, version);
        }

        @Override
        public void onFirmwareUpgradeRequired(String minVersion, String minUrl)
        {
            // The minimum version and its URL are only passed to the callback's onLog.
            callback.onLog(minVersion, minUrl);
        }

        @Override
        public void onCapabilityRegistered(CapabilityType ct)
        {
            callback.onCapability(ct);
        }

        @Override
        public Capability getCapability(CapabilityType ct)
        {
            return BleDevice.this.getCapability(ct);
        }

        @Override
        public CapabilityType getBaseCapability()
        {
            // Helpers are told that Connection is their base capability.
            return CapabilityType.Connection;
        }

        @Override
        public BleDevice getCommandQueue()
        {
            return BleDevice.this;
        }

        @Override
        public boolean isConnected()
        {
            // Only CONNECTED counts; any intermediate state reports not connected.
            return gatt.getState() == ConnectionState.CONNECTED;
        }
    }
}
