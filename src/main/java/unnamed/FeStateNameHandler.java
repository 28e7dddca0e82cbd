/*
 * Passes equipment state-name packets on to listeners. Each GCStateNamePacket becomes a
 * StateNameData that replaces the holder's latest value, is posted to every registered listener
 * through the handler, and marks the FEStateName capability. Unlike FeStateHandler, it tracks no
 * changes, so every packet is delivered.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.BleCharacteristic.CharacteristicType;

public class FeStateNameHandler extends ControlPointHelper implements FanCapability {
    private static final Logger logger = new Logger("FEStateNameHelper");

    @Override
    protected final void clearListeners() {
        listeners.clear();
    }

    @Override
    public final void addListener(FEStateNameDataListener listener) {
        listeners.add(listener);
    }

    private final FeStateNameHolder holder = new FeStateNameHolder();

    /**
     * Copy-on-write, so posted Runnables can iterate while listeners are being added or cleared.
     */
    final CopyOnWriteArraySet<FEStateNameDataListener> listeners = new CopyOnWriteArraySet<>();

    public FeStateNameHandler(ControlPointHelper.ControlPointHost host, CharacteristicType treadmillData) {
        super(host, treadmillData);
    }

    @Override
    public final void processPacket(Packet packet) {
        if (packet.isType(Packet.PacketType.GCStateNamePacket)) {
            GcStateNamePacket state = (GcStateNamePacket) packet;

            synchronized (holder) {
                Timestamp2 serverTime = state.timestamp;

                // Every packet replaces the stored value, even when the name is the same as
                // before.
                this.holder.data = new StateNameData(serverTime, state.stateName);
                FanListener data = this.holder.data;
                logger.verbose("notifyFEStateNameData", data);
                if (!listeners.isEmpty()) {
                    // Delivery runs later on the handler's thread, with the snapshot captured in
                    // the local above.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            for (FEStateNameDataListener listener : listeners) {
                                listener.onFEStateNameData(data);
                            }
                        }
                    });
                }
                // Registered again on every matching packet.
                registerCapability(Capability.CapabilityType.FEStateName);
            }
        }
    }

    static final class FeStateNameHolder {
        FanListener data;

        private FeStateNameHolder() { }
    }

    static final class StateNameData extends BaseEventData implements FanListener {
        private final String stateName;

        public StateNameData(Timestamp2 serverTime, String stateName) {
            super(serverTime);
            // A null name becomes the empty string, so listeners and toString never see null.
            this.stateName = (stateName != null ? stateName : "");
        }

        @Override
        public final String toString() {
            return "FEStateNameData [" + this.stateName + "]";
        }
    }
}
