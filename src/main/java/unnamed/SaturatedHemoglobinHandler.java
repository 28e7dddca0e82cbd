package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reads the saturated-hemoglobin fields of muscle oxygen packets; HemoglobinConcentrationHandler
 * reads other fields of the same packet type.
 */
public final class SaturatedHemoglobinHandler extends BaseHelper implements SaturatedHemoglobinCapability {
    private static final Logger logger = new Logger("SaturatedHemoglobinHelper");
    private final SaturatedHemoglobinHolder holder = new SaturatedHemoglobinHolder();

    @Override
    protected final void clearListeners() {
        listeners.clear();
    }

    final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public final void addListener(final Listener listener) {
        listeners.add(listener);
    }

    public SaturatedHemoglobinHandler(Host host) {
        super(host);
    }

    @Override
    public final void processPacket(Packet packet) {
        if (packet.isType(Packet.PacketType.MuscleOxygenPacket)) {
            // The inner block below re-enters this same monitor, which Java allows, so it adds no
            // further exclusion.
            synchronized (holder) {
                MuscleOxygenPacket muscleOxygenPacket = (MuscleOxygenPacket) packet;
                ReadingQuality hemoglobinUnit = muscleOxygenPacket.saturatedHemoglobinPercentState;
                double saturatedHemoglobinPercent = muscleOxygenPacket.saturatedHemoglobinPercent;
                // The data keeps the packet's own timestamp and unit alongside the percentage.
                SaturatedHemoglobinData data = new SaturatedHemoglobinData(packet.timestamp, hemoglobinUnit, saturatedHemoglobinPercent);
                // Registration happens before the data is stored, and on every matching packet.
                registerCapability(Capability.CapabilityType.SaturatedHemoglobin);
                synchronized (holder) {
                    this.holder.data = data;
                    logger.verbose("notifySaturatedHemoglobinData", data);
                    if (!listeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (Listener listener : listeners) {
                                    listener.onSaturatedHemoglobinData(data);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Guarded by synchronizing on itself; data is null until the first muscle oxygen packet.
     */
    static final class SaturatedHemoglobinHolder {
        SaturatedHemoglobinListener data;

        private SaturatedHemoglobinHolder() {
        }
    }

    static final class SaturatedHemoglobinData extends BaseEventData implements SaturatedHemoglobinListener {
        private final double concentration;
        private final ReadingQuality unit;

        public SaturatedHemoglobinData(Timestamp2 serverTime, ReadingQuality unit, double concentration) {
            super(serverTime);
            this.unit = unit;
            this.concentration = concentration;
        }

        @Override
        public final String toString() {
            // Prints only the value; the unit is left out.
            return "SaturatedHemoglobin.Data [" + this.concentration + "]";
        }
    }
}
