/*
 * Passes equipment-type packets on to listeners. Each GCTypePacket becomes a TypeData that
 * replaces the holder's latest value, is posted to every registered listener through the handler,
 * and marks the FEType capability. Every packet is delivered, whether or not the type changed.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.BleCharacteristic.CharacteristicType;

public class FeTypeHandler extends ControlPointHelper implements EquipmentCapability {
    private static final Logger logger = new Logger("FETypeHelper");

    @Override
    protected final void clearListeners() {
        listeners.clear();
    }

    @Override
    public final void addListener(FETypeDataListener listener) {
        listeners.add(listener);
    }

    private final FeTypeHolder holder = new FeTypeHolder();

    /**
     * Copy-on-write, so posted Runnables can iterate while listeners are being added or cleared.
     */
    final CopyOnWriteArraySet<FETypeDataListener> listeners = new CopyOnWriteArraySet<>();

    public FeTypeHandler(ControlPointHelper.ControlPointHost host, CharacteristicType treadmillData) {
        super(host, treadmillData);
    }

    @Override
    public final void processPacket(Packet packet) {
        if (packet.isType(Packet.PacketType.GCTypePacket)) {
            GcTypePacket type = (GcTypePacket) packet;

            synchronized (holder) {
                Timestamp2 serverTime = type.timestamp;
                // Replaced on every packet; the value is built inside the lock so the holder and
                // the notified snapshot match.
                this.holder.data = new TypeData(serverTime, type.type);

                EquipmentListener data = this.holder.data;
                logger.verbose("notifyFETypeData", data);
                if (!listeners.isEmpty()) {
                    // Listeners run later on the handler's thread, each receiving the snapshot
                    // captured in the local above.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            for (FETypeDataListener listener : listeners) {
                                listener.onFETypeData(data);
                            }
                        }
                    });
                }
                // Registered again on every matching packet.
                registerCapability(Capability.CapabilityType.FEType);
            }
        }
    }

    static final class FeTypeHolder {
        EquipmentListener data;

        private FeTypeHolder() { }
    }

    static final class TypeData extends BaseEventData implements EquipmentListener {
        private final EquipmentType type;

        public TypeData(Timestamp2 serverTime, EquipmentType type) {
            super(serverTime);
            // Stored as given, with no substitute for null, unlike the state and state-name
            // events.
            this.type = type;
        }

        @Override
        public final String toString() {
            return "FETypeData [feModelCode=" + this.type + "]";
        }
    }
}
