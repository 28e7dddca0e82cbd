/*
 * Merges successive measurement packets into one running packet and hands it to listeners on the
 * helper's handler whenever a packet arrives flagged as paused. Packets of any other type are
 * ignored. The running packet is read and replaced only while holding the lock on state. Listeners
 * sit in a copy-on-write set, so adding or clearing them during a notification does not disturb
 * the loop that is delivering it.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEMeasurementHelper extends BaseHelper implements MetricCapability {
    private static final Logger log = new Logger("FEMeasurementHelper");
    /**
     * Shared between packet calls and guarded by its own monitor; it holds the merged packet.
     */
    private final FEMeasurementState state = new FEMeasurementState();
    final CopyOnWriteArraySet<FEMeasurementDataListener> listeners = new CopyOnWriteArraySet<>();

    static final class FEMeasurementState {
        GcMeasurementPacket lastPacket;

        FEMeasurementState() {
        }
    }

    public FEMeasurementHelper(Host host) {
        super(host);
    }

    @Override
    public final void processPacket(Packet packet) {
        if (packet.isType(Packet.PacketType.GCMeasurementPacket)) {
            GcMeasurementPacket measurementPacket = (GcMeasurementPacket) packet;
            synchronized (this.state) {
                // A stopped packet replaces the stored one outright. Otherwise the two-argument
                // constructor builds a new packet from the stored one and the new one; the stored
                // one is null before the first packet arrives.
                if (measurementPacket.stopped) {
                    this.state.lastPacket = measurementPacket;
                } else {
                    this.state.lastPacket = new GcMeasurementPacket(this.state.lastPacket, measurementPacket);
                }
                // Only paused packets trigger notification and capability registration, and both
                // happen again on every paused packet.
                if (measurementPacket.paused) {
                    // Captured in a local variable so the posted task delivers this merged packet
                    // even if another packet replaces lastPacket before the task runs.
                    GcMeasurementPacket p = this.state.lastPacket;
                    log.verbose("notifyFEMeasurementData", p);
                    if (!this.listeners.isEmpty()) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (FEMeasurementDataListener listener : FEMeasurementHelper.this.listeners) {
                                    listener.onFEMeasurementData(p);
                                }
                            }
                        });
                    }
                    registerCapability(Capability.CapabilityType.FEMeasurement);
                }
            }
        }
    }

    @Override
    public final void addListener(final FEMeasurementDataListener listener) {
        this.listeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        this.listeners.clear();
    }
}
