/*
 * Runs a connection-confirmation handshake with the device over the connection control point.
 * startConfirmation takes the command queue's exclusive mode, stores the request data and sends an
 * init request. In processPacket, each accepted reply sends the next request in the chain init,
 * app UUID, device name, app name, confirm. Every reply after init must carry the connection id
 * that the init reply supplied. After the confirm reply, the watchdog is stopped and the helper
 * waits for the device's own confirm packet, which moves the state to ACCEPTED or REJECTED.
 * setState records each transition, stops the watchdog and releases exclusive mode on terminal
 * states, and posts every change to listeners.
 */
package unnamed;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class WccpHelper extends ControlPointHelper implements ConnectionConfirmation {
    private static final Logger log = new Logger("WCCP_Helper");
    private final CopyOnWriteArraySet<ConfirmationListener> listeners = new CopyOnWriteArraySet<>();
    private final WccpState wccpState = new WccpState();
    // Fails the running confirmation procedure if the device does not answer in time.
    private final ScheduledMainLooperTask watchdog = ScheduledMainLooperTask.create("WCCP_Helper", new Runnable() {
        @Override
        public final void run() {
            synchronized (WccpHelper.this.wccpState) {
                if (WccpHelper.this.wccpState.isBusy()) {
                    if (WccpHelper.this.watchdog.tickCount() > 30000) {
                        WccpHelper.log.error(new Object[]{"onPoll TIMEOUT"});
                        WccpHelper.this.setState(ConfirmationState.FAILED, ConfirmationFailure.TIMEOUT);
                    }
                    return;
                }
                // A poll that arrives when no procedure is running stops the watchdog itself.
                WccpHelper.log.error(new Object[]{"onPoll unexpected poll while not running"});
                WccpHelper.this.watchdog.stop();
            }
        }
    });

    public WccpHelper(ControlPointHost host, BleCharacteristic.CharacteristicType characteristicType) {
        super(host, characteristicType);
        // This helper works only on the connection control point; any other characteristic type
        // raises AssertionError.
        if (!characteristicType.equals(BleCharacteristic.CharacteristicType.WAHOO_CONNECTION_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic type " + characteristicType);
        }
    }

    @Override
    public final void addListener(ConfirmationListener listener) {
        this.listeners.add(listener);
    }

    @Override
    protected final void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.ConfirmConnection);
    }

    @Override
    public final void processPacket(Packet packet) {
        // Every reply is handled under the lock on wccpState. setState takes the same lock again,
        // which works because Java monitors are reentrant.
        synchronized (this.wccpState) {
            Packet.PacketType type = packet.type;
            WccpResponsePacket response;
            switch (type) {
                // The init reply is accepted only while busy. On success, the reply's opCode
                // becomes the connection id that every later reply must match.
                case WCCPR_ConnectionInitPacket:
                    if (this.wccpState.isBusy()) {
                        response = (ConnectionInitPacket) packet;
                        if (response.result.isSuccess()) {
                            this.wccpState.connectionId = response.opCode;
                            log.debug("processPacket saving connectionId", Integer.valueOf(this.wccpState.connectionId));
                            int connectionId = this.wccpState.connectionId;
                            UUID appUuid = this.wccpState.appUuid;
                            log.info(new Object[]{"sendSetConnectionAppUuid", appUuid});
                            sendPacket(ConnectionAppUuidPacket.encodeRequest(connectionId, appUuid), Packet.PacketType.WCCPR_ConnectionAppUuidPacket);
                            this.watchdog.reset();
                            break;
                        }
                        log.error(new Object[]{"processPacket", type, "FAILED", response.result});
                        setState(ConfirmationState.FAILED, ConfirmationFailure.DEVICE_ERROR);
                        break;
                    }
                    log.error(new Object[]{"processPacket", type, "UNEXPECTED"});
                    break;
                // The app-UUID reply must report success and echo the stored connection id before
                // the device name is sent. A failed result gives DEVICE_ERROR, and a different id
                // gives CONNECTION_ID_MISMATCH.
                case WCCPR_ConnectionAppUuidPacket:
                    if (this.wccpState.isBusy()) {
                        response = (ConnectionAppUuidPacket) packet;
                        if (response.result.isSuccess()) {
                            if (response.opCode == this.wccpState.connectionId) {
                                int connectionId = this.wccpState.connectionId;
                                String deviceName = this.wccpState.deviceName;
                                log.info(new Object[]{"sendSetConnectionDeviceName", deviceName});
                                sendPacket(ConnectionDeviceNamePacket.encodeRequest(connectionId, deviceName), Packet.PacketType.WCCPR_ConnectionDeviceNamePacket);
                                this.watchdog.reset();
                                break;
                            }
                            log.error(new Object[]{"processPacket", type, "MISMATCH", Integer.valueOf(this.wccpState.connectionId), Integer.valueOf(response.opCode)});
                            setState(ConfirmationState.FAILED, ConfirmationFailure.CONNECTION_ID_MISMATCH);
                            break;
                        }
                        log.error(new Object[]{"processPacket", type, "FAILED", response.result});
                        setState(ConfirmationState.FAILED, ConfirmationFailure.DEVICE_ERROR);
                        break;
                    }
                    log.error(new Object[]{"processPacket", type, "UNEXPECTED"});
                    break;
                // For the device-name reply, the step advances when the echoed id matches the
                // stored connection id; the app name is sent next.
                case WCCPR_ConnectionDeviceNamePacket:
                    if (this.wccpState.isBusy()) {
                        response = (ConnectionDeviceNamePacket) packet;
                        if (response.opCode == this.wccpState.connectionId) {
                            int connectionId = this.wccpState.connectionId;
                            String appName = this.wccpState.appName;
                            log.info(new Object[]{"sendSetConnectionAppName", appName});
                            sendPacket(ConnectionAppNamePacket.encodeRequest(connectionId, appName), Packet.PacketType.WCCPR_ConnectionAppNamePacket);
                            this.watchdog.reset();
                            break;
                        }
                        log.error(new Object[]{"processPacket", type, "MISMATCH", Integer.valueOf(this.wccpState.connectionId), Integer.valueOf(response.opCode)});
                        setState(ConfirmationState.FAILED, ConfirmationFailure.CONNECTION_ID_MISMATCH);
                        break;
                    }
                    log.error(new Object[]{"processPacket", type, "UNEXPECTED"});
                    break;
                // For the app-name reply, a matching id leads to the final confirm request.
                case WCCPR_ConnectionAppNamePacket:
                    if (this.wccpState.isBusy()) {
                        response = (ConnectionAppNamePacket) packet;
                        if (response.opCode == this.wccpState.connectionId) {
                            int connectionId = this.wccpState.connectionId;
                            log.info(new Object[]{"sendConnectionConfirm"});
                            sendPacket(ConnectionConfirmPacket.encodeRequest(connectionId), Packet.PacketType.WCCPR_ConnectionConfirmPacket);
                            this.watchdog.reset();
                            break;
                        }
                        log.error(new Object[]{"processPacket", type, "MISMATCH", Integer.valueOf(this.wccpState.connectionId), Integer.valueOf(response.opCode)});
                        setState(ConfirmationState.FAILED, ConfirmationFailure.CONNECTION_ID_MISMATCH);
                        break;
                    }
                    log.error(new Object[]{"processPacket", type, "UNEXPECTED"});
                    break;
                // On success with a matching id, the watchdog stops before the state changes. The
                // wait for the user therefore has no time limit, and the procedure stays busy in
                // WAITING_USER_CONFIRMATION.
                case WCCPR_ConnectionConfirmPacket:
                    if (this.wccpState.isBusy()) {
                        response = (ConnectionConfirmPacket) packet;
                        if (response.result.isSuccess()) {
                            if (response.opCode == this.wccpState.connectionId) {
                                log.debug("processPacket", type, "waiting for user confirmation");
                                this.watchdog.stop();
                                setState(ConfirmationState.WAITING_USER_CONFIRMATION, null);
                                break;
                            }
                            log.error(new Object[]{"processPacket", type, "MISMATCH", Integer.valueOf(this.wccpState.connectionId), Integer.valueOf(response.opCode)});
                            setState(ConfirmationState.FAILED, ConfirmationFailure.CONNECTION_ID_MISMATCH);
                            break;
                        }
                        setState(ConfirmationState.FAILED, ConfirmationFailure.DEVICE_ERROR);
                        break;
                    }
                    log.error(new Object[]{"processPacket", type, "UNEXPECTED"});
                    break;
                // The device's own result is handled whether or not a procedure is busy. SUCCESS
                // gives ACCEPTED, APP_CONNECTED leaves the state unchanged, and any other result
                // gives REJECTED. An id mismatch, including the initial -1 when no init reply has
                // been seen, gives FAILED.
                case WCCP_ConnectionConfirmPacket:
                    ConnectionConfirmPacket2 resultPacket = (ConnectionConfirmPacket2) packet;
                    if (resultPacket.connectionId == this.wccpState.connectionId) {
                        ConnectionConfirmPacket2.ConnectionResult result = resultPacket.result;
                        log.debug("processPacket", type, result);
                        if (result == ConnectionConfirmPacket2.ConnectionResult.SUCCESS) {
                            setState(ConfirmationState.ACCEPTED, null);
                        } else if (result != ConnectionConfirmPacket2.ConnectionResult.APP_CONNECTED) {
                            setState(ConfirmationState.REJECTED, null);
                        }
                        break;
                    }
                    log.error(new Object[]{"processPacket", type, "MISMATCH", Integer.valueOf(this.wccpState.connectionId), Integer.valueOf(resultPacket.connectionId)});
                    setState(ConfirmationState.FAILED, ConfirmationFailure.CONNECTION_ID_MISMATCH);
                    break;
                // Each ping from the device is answered with a ping, in any state.
                case WCCP_PingPacket:
                    sendPacket(PingPacket.encodeRequest(), Packet.PacketType.WCCP_PingPacket);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * ADMIN mode needs the feature flag, or the call raises AssertionError. The method returns
     * false if exclusive mode is refused or a procedure is already running. Request data is stored
     * before the state becomes WAITING_SETUP, and the watchdog starts before the init request is
     * sent. This order makes isBusy true, and the timeout live, before any reply can arrive.
     */
    private boolean startConfirmation(ConfirmationMode mode, String deviceName, UUID appUuid, String appName) {
        boolean result = false;
        log.info(new Object[]{"requestConfirmation", mode, deviceName, appUuid, appName});
        if (mode == ConfirmationMode.ADMIN && !FeatureSupport.isEnabled(FeatureSupport.Feature.ADMIN_CONFIRMED_CONNECTION)) {
            throw new AssertionError("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
        }
        log.debug("requestConfirmation requesting exclusive mode...");
        if (getControlPointHost().getCommandQueue().requestExclusiveMode("WCCP_Helper", BleCharacteristic.CharacteristicType.WAHOO_CONNECTION_CONTROL_POINT)) {
            synchronized (this.wccpState) {
                if (this.wccpState.isBusy()) {
                    log.error(new Object[]{"requestConfirmation procedure already running"});
                    return result;
                }
                this.wccpState.mode = mode;
                this.wccpState.deviceName = deviceName;
                this.wccpState.appUuid = appUuid;
                this.wccpState.appName = appName;
                this.wccpState.error = null;
            }
            // Called outside the block because setState takes the lock itself and then posts to
            // listeners after releasing it.
            setState(ConfirmationState.WAITING_SETUP, null);
            this.watchdog.start();
            sendPacket(ConnectionInitPacket.encodeRequest(mode), Packet.PacketType.WCCPR_ConnectionInitPacket);
            result = true;
        } else {
            log.error(new Object[]{"requestConfirmation failed to obtain exclusive mode"});
        }
        return result;
    }

    /**
     * Repeats the last handshake with the mode, names and UUID stored by startConfirmation. It
     * returns false without sending anything if any of them is null, for example before the first
     * confirmation.
     */
    @Override
    public final boolean requestReconfirmation() {
        boolean result = false;
        log.info(new Object[]{"requestReconfirmation"});
        synchronized (this.wccpState) {
            if (this.wccpState.mode == null || this.wccpState.deviceName == null || this.wccpState.appUuid == null || this.wccpState.appName == null) {
                log.error(new Object[]{"requestReconfirmation insufficient data", this.wccpState.mode, this.wccpState.deviceName, this.wccpState.appUuid, this.wccpState.appName});
            } else {
                result = startConfirmation(this.wccpState.mode, this.wccpState.deviceName, this.wccpState.appUuid, this.wccpState.appName);
            }
        }
        return result;
    }

    /**
     * Reports whether sendPacket returned a successful result for the shutdown request.
     */
    public final boolean sendShutdown() {
        log.info(new Object[]{"sendShutdown"});
        return sendPacket(ShutdownPacket.encodeRequest(), Packet.PacketType.WCCP_ShutdownPacket).isSuccess();
    }

    /**
     * error is overwritten on every call, so non-failure states clear it to null. ACCEPTED,
     * REJECTED and FAILED stop the watchdog and release exclusive mode. Any enum constant not
     * listed raises AssertionError. state and error are captured by the posted task, so listeners
     * receive the values of this call.
     */
    private void setState(ConfirmationState state, ConfirmationFailure error) {
        log.debug("doStateChange", state, error);
        synchronized (this.wccpState) {
            this.wccpState.error = error;
            this.wccpState.state = state;
            switch (state) {
                case ACCEPTED:
                case REJECTED:
                case FAILED:
                    this.watchdog.stop();
                    log.debug("doStateChange releasing exclusive mode...");
                    getControlPointHost().getCommandQueue().releaseExclusiveMode("WCCP_Helper");
                    break;
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }
        if (!this.listeners.isEmpty()) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    for (ConfirmationListener listener : WccpHelper.this.listeners) {
                        listener.onConfirmationStateChanged(state, error);
                        if (state == ConfirmationState.ACCEPTED) {
                        }
                    }
                }
            });
        }
    }

    @Override
    protected final void clearListeners() {
        this.listeners.clear();
    }

    /**
     * Only the state drops to READY. Mode, names, UUID and connection id are kept for
     * requestReconfirmation. A watchdog poll that still runs then finds the helper not busy and
     * stops itself.
     */
    @Override
    protected final void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        synchronized (this.wccpState) {
            log.debug("onDeviceNotConnected resetting confirmed state due to connection loss");
            this.wccpState.state = ConfirmationState.READY;
        }
    }

    /**
     * Holds all handshake data, guarded by its own monitor.
     */
    static final class WccpState {
        String appName;
        UUID appUuid;
        String deviceName;
        ConfirmationFailure error;
        ConfirmationMode mode;
        /**
         * Stays -1 until a successful init reply supplies an id.
         */
        int connectionId = -1;
        ConfirmationState state = ConfirmationState.READY;

        private WccpState() {
        }

        // True while a confirmation procedure is in progress.
        final boolean isBusy() {
            ConfirmationState state = this.state;
            return state == ConfirmationState.WAITING_SETUP || state == ConfirmationState.WAITING_USER_CONFIRMATION;
        }
    }
}
