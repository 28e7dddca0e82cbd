/*
 * Extracts the total hemoglobin concentration from muscle-oxygen packets. Each MuscleOxygenPacket
 * becomes a HemoglobinConcentrationData holding the packet timestamp, the reading state and the
 * concentration value. The HemoglobinConcentration capability is registered, the holder keeps the
 * new value, and the listeners are posted the value through the handler.
 * SaturatedHemoglobinHandler reads other fields of the same packet type, so both can consume the
 * same packet stream.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public final class HemoglobinConcentrationHandler extends BaseHelper implements HemoglobinConcentrationCapability {
    private static final Logger logger = new Logger("HemoglobinConcentrationHelper");
    private final HemoglobinHolder holder = new HemoglobinHolder();

    @Override
    protected final void clearListeners() {
        listeners.clear();
    }

    /**
     * Copy-on-write, so a posted Runnable can iterate while listeners are being added or cleared.
     */
    final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public final void addListener(final Listener listener) {
        listeners.add(listener);
    }

    public HemoglobinConcentrationHandler(Host host) {
        super(host);
    }

    @Override
    public final void processPacket(Packet packet) {
        if (packet.isType(Packet.PacketType.MuscleOxygenPacket)) {
            synchronized (holder) {
                MuscleOxygenPacket muscleOxygenPacket = (MuscleOxygenPacket) packet;
                // The concentration arrives with its own reading state from the packet, and both
                // go into the event.
                ReadingQuality hemoglobinUnit = muscleOxygenPacket.totalHemoglobinConcentrationState;
                double totalHemoglobinContent = muscleOxygenPacket.totalHemoglobinConcentration;
                HemoglobinConcentrationData data = new HemoglobinConcentrationData(packet.timestamp, hemoglobinUnit, totalHemoglobinContent);

                // The capability is registered on every muscle-oxygen packet, before the value is
                // stored or listeners are notified.
                registerCapability(Capability.CapabilityType.HemoglobinConcentration);
                synchronized (holder) {
                    this.holder.data = data;
                    logger.verbose("notifyHemoglobinConcentrationData", data);
                    if (!listeners.isEmpty()) {
                        // Listeners are called later on the handler's thread with this packet's
                        // data, not with whatever the holder holds by then.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (Listener listener : listeners) {
                                    listener.onHemoglobinConcentrationData(data);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    static final class HemoglobinHolder {
        HemoglobinConcentrationListener data;

        private HemoglobinHolder() {
        }
    }

    /**
     * Immutable event; toString prints only the concentration, not the reading state.
     */
    static final class HemoglobinConcentrationData extends BaseEventData implements HemoglobinConcentrationListener {
        private final double concentration;
        private final ReadingQuality unit;

        public HemoglobinConcentrationData(Timestamp2 serverTime, ReadingQuality unit, double concentration) {
            super(serverTime);
            this.unit = unit;
            this.concentration = concentration;
        }

        @Override
        public final String toString() {
            return "HemoglobinConcentration.Data [" + this.concentration + "]";
        }
    }
}
