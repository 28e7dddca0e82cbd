/*
 * Turns each program-name packet into an FEProgramNameData event, stores it as the latest state
 * and posts it to every registered listener on the helper's handler. It then registers the
 * FEProgramName capability. Packets of other types are ignored. All updates run under the lock on
 * state, and listeners sit in a copy-on-write set, so each delivery loops over a snapshot of the
 * set.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEProgramNameHelper extends ControlPointHelper implements ResistanceCapability {
    private static final Logger log = new Logger("FEProgramNameHelper");
    private final FEProgramNameState state = new FEProgramNameState();
    final CopyOnWriteArraySet<FEProgramNameDataListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * The event type stored by this helper and passed to listeners.
     */
    static final class FEProgramNameData extends BaseEventData implements ResistanceListener {
        private final String programName;

        public FEProgramNameData(Timestamp2 timestamp, String pn) {
            super(timestamp);
            // A null name is stored as an empty string, so toString and listeners never see null.
            this.programName = pn == null ? "" : pn;
        }

        @Override
        public final String toString() {
            return "FEProgramNameData [" + this.programName + "]";
        }
    }

    static final class FEProgramNameState {
        /**
         * Holds the latest event, replaced on every program-name packet.
         */
        ResistanceListener data;

        FEProgramNameState() {
        }
    }

    public FEProgramNameHelper(ControlPointHost host, BleCharacteristic.CharacteristicType characteristicType) {
        super(host, characteristicType);
    }

    @Override
    public final void processPacket(Packet packet) {
        if (packet.isType(Packet.PacketType.GCProgramNamePacket)) {
            GcProgramNamePacket programNamePacket = (GcProgramNamePacket) packet;
            synchronized (this.state) {
                this.state.data = new FEProgramNameData(programNamePacket.timestamp, programNamePacket.programName);
                // Captured in a local variable so the posted task delivers this event even if a
                // later packet replaces state.data first.
                ResistanceListener data = this.state.data;
                log.verbose("notifyFEProgramNameData", data);
                if (!this.listeners.isEmpty()) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            for (FEProgramNameDataListener listener : FEProgramNameHelper.this.listeners) {
                                listener.onFEProgramNameData(data);
                            }
                        }
                    });
                }
                // Called on every program-name packet, not just the first.
                registerCapability(Capability.CapabilityType.FEProgramName);
            }
        }
    }

    @Override
    public final void addListener(final FEProgramNameDataListener listener) {
        this.listeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        this.listeners.clear();
    }
}
