/*
 * Base class for firmware-control-point workers. The constructor rejects any characteristic type
 * other than FIRMWARE_CONTROL_POINT and keeps the Host, which getHost returns. Subclasses
 * implement packet handling, connect and disconnect hooks, reset, starting an upgrade and
 * reporting whether one is active. They report progress and outcome through the protected notify
 * methods, which log and then post a task onto logHandler only when the host has listeners.
 * postInterrupt queues the host's interrupt call onto that same handler.
 */
package unnamed;

import java.util.Collection;

public abstract class AbstractFirmwareControlPointHelper extends ControlPointHelper {

    private static final Logger LOG = new Logger("FCP_Helper");

    /**
     * Every notify task and the interrupt in postInterrupt are handed to this handler's post
     * instead of being run directly in the calling method.
     */
    private final LogHandler logHandler = LogHandler.create("FCP_Helper");

    final Host host;

    public AbstractFirmwareControlPointHelper(final Host host, final BleCharacteristic.CharacteristicType type) {
        super(host, type);
        this.host = host;
        // Java requires super to run first, so the superclass constructor has already run with the
        // wrong type by the time this check throws.
        if (!type.equals(BleCharacteristic.CharacteristicType.FIRMWARE_CONTROL_POINT)) {
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
        }
    }

    @Override
    protected final BaseHelper.Host getHost() {
        return this.host;
    }

    @Override
    public abstract void processPacket(Packet p0);

    protected final void notifyFirmwareDownloadProgress(final int cycle, final boolean done) {
        // Only every fifth cycle is logged, to keep progress logging sparse: cycles 0, 5 and 10
        // log, while 1 to 4 do not. A negative multiple such as -5 also logs, because -5 % 5 is 0.
        if (cycle % 5 == 0) {
            LOG.verbose("notifyFirmwareDownloadProgressChanged", cycle, done);
        }
        final Collection<Object> listeners = this.host.getListeners();
        // No task is queued when the listener collection is empty.
        if (!listeners.isEmpty()) {
            this.logHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Object listener : listeners) {
                    }
                }
            });
        }
    }

    protected final void notifyFirmwareFlashProgress(final int cycle, final boolean done) {
        // Same five-cycle log throttle as the download progress method.
        if (cycle % 5 == 0) {
            LOG.verbose("notifyFirmwareFlashProgressChanged", cycle, done);
        }
        final Collection<Object> listeners = this.host.getListeners();
        if (!listeners.isEmpty()) {
            this.logHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Object listener : listeners) {
                    }
                }
            });
        }
    }

    protected final void notifyUpgradeResult(final FirmwareUpgrade.UpgradeResult result) {
        // Unlike the progress methods, the result is logged on every call.
        LOG.verbose("notifyUpgradeResult", result);
        final Collection<Object> listeners = this.host.getListeners();
        if (!listeners.isEmpty()) {
            this.logHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Object listener : listeners) {
                    }
                }
            });
        }
    }

    protected final void notifyFirmwareUpgradeFailed(final UpgradeStatus.StatusCode code) {
        LOG.verbose("notifyFirmwareUpgradeFailed", code);
        final Collection<Object> listeners = this.host.getListeners();
        if (!listeners.isEmpty()) {
            this.logHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Object listener : listeners) {
                    }
                }
            });
        }
    }

    public abstract void reset();

    /**
     * Starts the upgrade to the given firmware: true when the worker took it on.
     */
    public abstract boolean upgradeFirmware(FirmwareFile firmwareFile);

    @Override
    protected abstract void onDeviceNotConnected();

    @Override
    protected abstract void onDeviceConnected();

    protected final void postInterrupt(final String reason) {
        // The reason is logged once when the task is queued and again when it runs, so the delay
        // between the two is visible.
        LOG.debug("postInterupt queuing", reason);
        this.logHandler.post(new Runnable() {
            @Override
            public void run() {
                LOG.debug("postInterupt actioning", reason);
                AbstractFirmwareControlPointHelper.this.host.interrupt(reason);
            }
        });
    }

    public abstract boolean isUpgradeActive();

    /**
     * getListeners supplies the collection that each notify method checks and captures, and
     * interrupt receives the reason passed to postInterrupt.
     */
    public interface Host extends ControlPointHelper.ControlPointHost {
        Collection<Object> getListeners();

        void interrupt(String p0);
    }
}
