/*
 * Owns the firmware control point of one device. It gathers the device-info reply and the
 * firmware-revision packet into a shared State, picks one upgrade worker from them, and can ask a
 * DeviceInfoChecker whether newer firmware exists. On connect it starts a DelayedTask (created
 * with 5000) that sends a device-info request while none is stored and the host is connected, and
 * stops itself otherwise. processPacket updates State under its lock, chooses the worker, forwards
 * every packet to the worker and may then run checkFirmwareVersion. Workers reach the device and
 * this manager's listener set through workerHost, which forwards to the Callback. Every State
 * field is guarded by synchronizing on the State object.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirmwareControlPointManager extends ControlPointHelper implements UpgradeStatus {
    public static final Logger LOG = new Logger("FCP_HelperManager");
    /**
     * Receives the firmware version string and upgrade-required notices; each delivery is posted
     * on the handler.
     */
    final CopyOnWriteArraySet<FirmwareVersionListener> firmwareVersionListeners = new CopyOnWriteArraySet<FirmwareVersionListener>();
    /**
     * The Host given to every worker. Most methods forward to callback; getListeners instead
     * returns this manager's own listeners set, and interrupt turns a worker's reason into
     * callback.onFirmwareVersion.
     */
    private final AbstractFirmwareControlPointHelper.Host workerHost = new AbstractFirmwareControlPointHelper.Host() {
        @Override
        public BleDevice getCommandQueue() {
            return FirmwareControlPointManager.this.callback.getCommandQueue();
        }

        @Override
        public Capability getCapability(final Capability.CapabilityType type) {
            return FirmwareControlPointManager.this.callback.getCapability(type);
        }

        @Override
        public Capability.CapabilityType getBaseCapability() {
            return FirmwareControlPointManager.this.callback.getBaseCapability();
        }

        @Override
        public Collection<Object> getListeners() {
            return FirmwareControlPointManager.this.listeners;
        }

        @Override
        public ProductType getMode() {
            return FirmwareControlPointManager.this.callback.getMode();
        }

        @Override
        public void interrupt(final String reason) {
            FirmwareControlPointManager.this.callback.onFirmwareVersion(reason);
        }

        @Override
        public boolean isConnected() {
            return FirmwareControlPointManager.this.callback.isConnected();
        }

        @Override
        public void onCapabilityRegistered(final Capability.CapabilityType type) {
            FirmwareControlPointManager.this.callback.onCapabilityRegistered(type);
        }
    };
    private final Callback callback;
    /**
     * The collection workers iterate through workerHost.getListeners.
     */
    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();
    private final DeviceInfoChecker deviceInfoChecker;
    private final Context context;
    private final DelayedTask deviceInfoTimer;
    private final State state;

    public FirmwareControlPointManager(final Callback host, final BleCharacteristic.CharacteristicType type, final Context context) {
        super(host, type);
        // State must exist before the timer task below can lock on it.
        this.state = new State();
        this.deviceInfoTimer = DelayedTask.create(5000, "FCP_HelperManager.DeviceInfo", new Runnable() {
            @Override
            public void run() {
                boolean needInfo = false;
                // Only the read happens under the lock, so the write to the device is not made
                // while holding State.
                synchronized (FirmwareControlPointManager.this.state) {
                    if (FirmwareControlPointManager.this.state.deviceInfo == null) {
                        needInfo = true;
                    }
                }
                if (needInfo && FirmwareControlPointManager.this.getHost().isConnected()) {
                    FirmwareControlPointManager.LOG.debug("sendDeviceInfoRequest");
                    // The reply comes back as an FCPR_ReadDeviceInfoPacket in processPacket, which
                    // stores it, so the next run finds deviceInfo set and stops.
                    FirmwareControlPointManager.this.writeDefaultBytes(ReadDeviceInfoPacket2.encodeRequest(), Packet.PacketType.FCPR_ReadDeviceInfoPacket).isOk();
                } else {
                    // Also reached when disconnected, so the task does not keep running without a
                    // link.
                    FirmwareControlPointManager.this.deviceInfoTimer.stop();
                }
            }
        });
        // This check runs after super and the timer creation, so both happen even when the type is
        // rejected.
        if (!type.equals(BleCharacteristic.CharacteristicType.FIRMWARE_CONTROL_POINT)) {
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
        }
        this.context = context;
        this.callback = host;
        this.deviceInfoChecker = new DeviceInfoChecker(context, this.callback.getMode()) {
            @Override
            protected void onFirmwareUpgradeRequired(final String currentFW, final String newFW) {
                FirmwareControlPointManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FirmwareControlPointManager.this.callback.onFirmwareUpgradeRequired(currentFW, newFW);
                    }
                });
                FirmwareControlPointManager.LOG.verbose("notifyFirmwareUpgradeRequired", currentFW, newFW);
                if (!FirmwareControlPointManager.this.firmwareVersionListeners.isEmpty()) {
                    FirmwareControlPointManager.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (FirmwareVersionListener listener : FirmwareControlPointManager.this.firmwareVersionListeners) {
                                listener.onFirmwareUpgradeRequired(currentFW, newFW);
                            }
                        }
                    });
                }
            }
        };
    }

    public final boolean isUpgradeInProgress() {
        final AbstractFirmwareControlPointHelper worker = this.getWorker();
        // False until processPacket has chosen a worker.
        return (worker != null) && worker.isUpgradeActive();
    }

    /**
     * Hands the firmware to the chosen worker, which downloads and flashes it. False while no
     * worker has been chosen.
     */
    public final boolean upgradeFirmware(final FirmwareFile firmwareFile) {
        final AbstractFirmwareControlPointHelper worker = this.getWorker();
        return (worker != null) && worker.upgradeFirmware(firmwareFile);
    }

    @Override
    protected final void onDeviceConnected() {
        LOG.debug("onDeviceConnected");
        super.onDeviceConnected();
        // The device-info request timer starts before the worker sees the connection.
        this.deviceInfoTimer.start();
        final AbstractFirmwareControlPointHelper worker = this.getWorker();
        if (worker != null) {
            worker.onDeviceConnected();
        }
        // FirmwareVersion is registered on every connect; FirmwareUpgrade is registered only when
        // a worker is chosen in processPacket.
        this.registerCapability(Capability.CapabilityType.FirmwareVersion);
    }

    @Override
    protected final void onDeviceNotConnected() {
        LOG.debug("onDeviceNotConnected");
        synchronized (this.state) {
            // Only the revision is cleared. deviceInfo and worker survive, so after a reconnect
            // the timer finds deviceInfo set and stops without sending a request, no new worker is
            // chosen, and the check waits for a fresh revision packet.
            this.state.firmwareRevision = null;
        }
        final AbstractFirmwareControlPointHelper worker = this.getWorker();
        if (worker != null) {
            worker.onDeviceNotConnected();
        }
    }

    @Override
    public final void processPacket(final Packet packet) {
        boolean checkFirmware = false;
        synchronized (this.state) {
            // The mode is read once per packet and used for the legacy decision, the upgrade gate
            // and worker selection.
            final ProductType type = this.getHost().getMode();
            switch (packet.type) {
                // Bootload version replies are only logged and leave checkFirmware false.
                case FCPR_BootloadVersionPacket: {
                    final GetBootloadVersionPacket rsp = (GetBootloadVersionPacket) packet;
                    if (rsp.isSuccessful()) {
                        FirmwareControlPointManager.LOG.debug("processPacket", rsp);
                        break;
                    }
                    FirmwareControlPointManager.LOG.error(new Object[]{"processPacket", rsp});
                    break;
                }
                case FCPR_ReadDeviceInfoPacket: {
                    // A later reply replaces the earlier one, whether it succeeded or failed.
                    this.state.deviceInfo = (ReadDeviceInfoPacket2) packet;
                    checkFirmware = true;
                    break;
                }
                case FirmwareRevisionPacket: {
                    this.state.firmwareRevision = (FirmwareRevisionPacket) packet;
                    final String firmware = this.state.firmwareRevision.name;
                    final State state = this.state;
                    boolean isLegacyCpmm;
                    // Versions are compared as parseVersion numbers. For WAHOO_KICKR, "1.3.25"
                    // gives 1003025, which is below 1003026 and so legacy, while "1.3.26" is not.
                    // For STAGES_POWER, the limit 2000022 corresponds to "2.0.22". An unparseable
                    // version counts as not legacy. KINETIC_IN_RIDE is always legacy, and every
                    // other type never is.
                    switch (type) {
                        case WAHOO_KICKR: {
                            final Long version = parseVersion(firmware);
                            if (version != null) {
                                isLegacyCpmm = (version < 1003026L);
                                break;
                            }
                            FirmwareControlPointManager.LOG.error(new Object[]{"isCpmmLegacyDevice failed to determine CPMM legacy for", type, "from", firmware});
                            isLegacyCpmm = false;
                            break;
                        }
                        case STAGES_POWER: {
                            final Long version2 = parseVersion(firmware);
                            if (version2 != null) {
                                isLegacyCpmm = (version2 < 2000022L);
                                break;
                            }
                            FirmwareControlPointManager.LOG.error(new Object[]{"isCpmmLegacyDevice failed to determine CPMM legacy for", type, "from", firmware});
                            isLegacyCpmm = false;
                            break;
                        }
                        case KINETIC_IN_RIDE: {
                            isLegacyCpmm = true;
                            break;
                        }
                        default: {
                            isLegacyCpmm = false;
                            break;
                        }
                    }
                    state.legacyCpmm = isLegacyCpmm;
                    LOG.debug("processPacket", type, firmware, "isLegacyCpmmDevice=", this.state.legacyCpmm);
                    final BatteryId id = BatteryId.FIRMWARE_VERSION;
                    // The latest version string is kept under BatteryId.FIRMWARE_VERSION in the
                    // State map.
                    this.state.packets.put(id, firmware);
                    LOG.verbose("notifyFirmwareVersion", firmware);
                    if (!this.firmwareVersionListeners.isEmpty()) {
                        // The task is posted while the lock is held, but listeners run later on
                        // the handler, not under the lock.
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (FirmwareVersionListener listener : FirmwareControlPointManager.this.firmwareVersionListeners) {
                                    listener.onFirmwareVersion(firmware);
                                }
                            }
                        });
                    }
                    checkFirmware = true;
                    break;
                }
            }
            // A worker is chosen at most once, and only for types with upgrades enabled and after
            // a device-info reply is stored. Platform 3 selects FcpDfuUpgrader and platform 4
            // selects FirmwareUpgradeController. Any other platform, or a failed reply, selects
            // FirmwareUpgrader, but only once a revision packet is also stored. Because both
            // packets set checkFirmware, either arrival order works: whichever comes second
            // triggers the selection.
            if (checkFirmware) {
                final ReadDeviceInfoPacket2 deviceInfo = this.state.deviceInfo;
                final FirmwareRevisionPacket firmwareRevision = this.state.firmwareRevision;
                if (this.state.worker == null) {
                    if (FeatureSupport.isUpgradeEnabled(type)) {
                        // With no reply stored yet, nothing is chosen; the reply packet will retry
                        // the selection.
                        if (deviceInfo != null) {
                            if (deviceInfo.isSuccessful()) {
                                final byte wahooBluePlatform = deviceInfo.wahooBluePlatform;
                                if (wahooBluePlatform == 3) {
                                    FirmwareControlPointManager.LOG.debug("processPacket WahooBluePlatform 3 using Gen3 worker");
                                    this.state.worker = new FcpDfuUpgrader(this.workerHost, this.characteristic, this.context);
                                    this.registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else if (wahooBluePlatform == 4) {
                                    FirmwareControlPointManager.LOG.debug("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen4 worker");
                                    this.state.worker = new FirmwareUpgradeController(this.workerHost, this.characteristic, this.context);
                                    this.registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else if (firmwareRevision != null) {
                                    FirmwareControlPointManager.LOG.debug("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen2 worker");
                                    this.state.worker = new FirmwareUpgrader(this.workerHost, this.characteristic, this.context, deviceInfo, firmwareRevision);
                                    this.registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                }
                            } else if (firmwareRevision != null) {
                                FirmwareControlPointManager.LOG.debug("processPacket FCPR_ReadDeviceInfoPacket failed, using Gen2 worker");
                                this.state.worker = new FirmwareUpgrader(this.workerHost, this.characteristic, this.context, deviceInfo, firmwareRevision);
                                this.registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                            }
                        }
                    } else {
                        FirmwareControlPointManager.LOG.debug("processPacket upgrade not enabled");
                    }
                }
            }
        }
        // The worker is read again after the lock is released, so a worker chosen from this very
        // packet also receives it.
        final AbstractFirmwareControlPointHelper worker = this.getWorker();
        if (worker != null) {
            worker.processPacket(packet);
        }
        if (checkFirmware) {
            // API level 19 and above is governed by the POST_SDK18 feature flag, and 18 and below
            // by the PRE_SDK18 flag.
            final boolean isPostSdk18 = Build.VERSION.SDK_INT > 18;
            boolean isEnabled = false;
            if (isPostSdk18 && FeatureSupport.isEnabled(FeatureSupport.Feature.FIRMWARE_CHECK_POST_SDK18)) {
                isEnabled = true;
            } else if (!isPostSdk18 && FeatureSupport.isEnabled(FeatureSupport.Feature.FIRMWARE_CHECK_PRE_SDK18)) {
                isEnabled = true;
            }
            if (isEnabled) {
                LOG.debug("processPacket checkFirmware enabled postSdk18=", isPostSdk18);
                this.checkFirmwareVersion();
            } else {
                LOG.debug("processPacket checkFirmware NOT enabled postSdk18=", isPostSdk18);
            }
        }
    }

    @Override
    public final void addFirmwareVersionListener(final FirmwareVersionListener listener) {
        this.firmwareVersionListeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        this.listeners.clear();
        this.firmwareVersionListeners.clear();
    }

    /**
     * Returns the checker's checkUpgrade result. It returns false when checks are disabled for the
     * mode, an upgrade is in progress, either packet is still missing, or no product name is
     * known.
     */
    private boolean checkFirmwareVersion() {
        boolean result = false;
        final ProductType type = this.getHost().getMode();
        if (FeatureSupport.isCheckEnabled(type)) {
            // isUpgradeInProgress takes the State lock itself, so it is called before this method
            // takes it.
            if (!this.isUpgradeInProgress()) {
                FirmwareRevisionPacket firmwareRevisionPacket;
                ReadDeviceInfoPacket2 readDeviceInfoPacket2;
                // Both packets are snapshotted together so the check works on a consistent pair
                // without holding the lock during the request.
                synchronized (this.state) {
                    firmwareRevisionPacket = this.state.firmwareRevision;
                    readDeviceInfoPacket2 = this.state.deviceInfo;
                }
                if ((firmwareRevisionPacket != null) && (readDeviceInfoPacket2 != null)) {
                    if (readDeviceInfoPacket2.isSuccessful()) {
                        FirmwareControlPointManager.LOG.debug("checkFirmware required packets received - using device info");
                        final DeviceInfoChecker deviceInfoChecker = this.deviceInfoChecker;
                        final ReadDeviceInfoPacket2 deviceInfo = readDeviceInfoPacket2;
                        final String firmwareRevision = firmwareRevisionPacket.name;
                        DeviceInfoChecker.LOG.debug("checkFirmwareUsingDeviceInfo", deviceInfo, firmwareRevision);
                        // The id is a fixed-order concatenation of formatted bytes: product id
                        // index 1 then index 0, vendor id, hardware version, model number bytes 0
                        // and 1, and capability bytes 0 and 1.
                        final String deviceId =
                                ByteUtils2.formatByte(deviceInfo.productId[1]) + ByteUtils2.formatByte(deviceInfo.productId[0]) + ByteUtils2.formatByte(deviceInfo.vendorId) + ByteUtils2.formatByte(deviceInfo.hardwareVersion) + ByteUtils2.formatByte(deviceInfo.hardwareVersion) + ByteUtils2.formatByte(deviceInfo.modelNumber[0]) + ByteUtils2.formatByte(deviceInfo.modelNumber[1]) + ByteUtils2.formatByte(deviceInfo.deviceCapabilities[0]) + ByteUtils2.formatByte(deviceInfo.deviceCapabilities[1]);
                        // A successful reply queries with legacy=0 and the device_info id.
                        result = deviceInfoChecker.checkUpgrade(deviceInfoChecker.apiClient
                                .newRequest()
                                .withParam("legacy", "0")
                                .withParam("device_info", deviceId)
                                .build(), firmwareRevision);
                    } else {
                        // A failed reply falls back to legacy=1 with a product name derived from
                        // the checker's productType.
                        FirmwareControlPointManager.LOG.debug("checkFirmware required packets received - using device name");
                        final DeviceInfoChecker deviceInfoChecker2 = this.deviceInfoChecker;
                        final FirmwareRevisionPacket firmwareRevisionPacket2 = firmwareRevisionPacket;
                        final String firmwareName = firmwareRevisionPacket2.name;
                        DeviceInfoChecker.LOG.debug("checkFirmwareProductType", firmwareName);
                        final String productName = DeviceInfoChecker.productName(deviceInfoChecker2.productType);
                        if (productName != null) {
                            result = deviceInfoChecker2.checkUpgrade(deviceInfoChecker2.apiClient
                                    .newRequest()
                                    .withParam("legacy", "1")
                                    .withParam("device_name", productName)
                                    .build(), firmwareName);
                        } else {
                            // With no product name, no request is made and the result stays false.
                            DeviceInfoChecker.LOG.error(new Object[]{"checkFirmwareProductType failed to find firmware name for productType", deviceInfoChecker2.productType});
                        }
                    }
                } else {
                    // Logs which packet is still awaited; the packet that arrives later sets
                    // checkFirmware again and retries.
                    FirmwareControlPointManager.LOG.debug("checkFirmware still waiting firmwareRevisionPacket", (firmwareRevisionPacket != null) ? "rcvd" : "wait", "deviceInfoPacket", (readDeviceInfoPacket2 != null) ? "rcvd" : "wait");
                }
            } else {
                FirmwareControlPointManager.LOG.error(new Object[]{"checkFirmware firmware in progress, cannot check"});
            }
        } else {
            FirmwareControlPointManager.LOG.error(new Object[]{"checkFirmware check not enabled for", type});
        }
        return result;
    }

    public final AbstractFirmwareControlPointHelper getWorker() {
        synchronized (this.state) {
            return this.state.worker;
        }
    }

    public final boolean isLegacyCpmmDevice() {
        synchronized (this.state) {
            return this.state.legacyCpmm;
        }
    }

    /**
     * Each dot-separated part is weighted by 1000 raised to its position from the right: "2.0.22"
     * gives 2*1000000 + 0*1000 + 22 = 2000022. Any part that Integer.parseInt rejects, including
     * an empty string, returns null. A part of 1000 or more spills into the next place.
     */
    private static Long parseVersion(final String s) {
        Long value = 0L;
        final String[] ids = s.split("\\.");
        for (int i = ids.length - 1; i >= 0; --i) {
            final String id = ids[i];
            try {
                final int part = Integer.parseInt(id);
                value = (long) (value + Math.pow(1000.0, ids.length - i - 1) * part);
            } catch (Exception e) {
                value = null;
                break;
            }
        }
        return value;
    }

    /**
     * onFirmwareVersion is also what workerHost.interrupt calls with a worker's reason;
     * onFirmwareUpgradeRequired is posted from the checker.
     */
    public interface Callback extends ControlPointHelper.ControlPointHost {
        void onFirmwareVersion(final String p0);

        void onFirmwareUpgradeRequired(final String p0, final String p1);
    }

    /**
     * Every field is read and written while synchronized on this object; legacyCpmm stays false
     * until a revision packet sets it.
     */
    static final class State {
        final Map<BatteryId, String> packets;
        AbstractFirmwareControlPointHelper worker;
        FirmwareRevisionPacket firmwareRevision;
        ReadDeviceInfoPacket2 deviceInfo;
        boolean legacyCpmm;

        private State() {
            this.packets = new HashMap<BatteryId, String>();
            this.legacyCpmm = false;
        }
    }
}
