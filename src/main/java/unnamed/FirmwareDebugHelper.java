/*
 * Turns each FD_Packet into a FirmwareDebugData holding the packet time and a copy of its payload,
 * stores it as the latest value in State, and posts it to listeners on the inherited handler. The
 * FirmwareDebug capability is registered on connect, and every other packet type is ignored.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirmwareDebugHelper extends ControlPointHelper implements FirmwareDebugSource {

    private static final Logger LOG = new Logger("FD_Helper");

    final CopyOnWriteArraySet<FirmwareDebugListener> listeners = new CopyOnWriteArraySet<FirmwareDebugListener>();

    private final State state = new State();
    private final BleCharacteristic.CharacteristicType firstType;
    private final BleCharacteristic.CharacteristicType secondType;

    public FirmwareDebugHelper(final ControlPointHost host, final BleCharacteristic.CharacteristicType firstType,
                               final BleCharacteristic.CharacteristicType secondType) {
        // The superclass gets a null characteristic type; the two types given to the constructor
        // are kept in this class's own fields.
        super(host, null);
        this.firstType = firstType;
        this.secondType = secondType;
    }

    @Override
    protected final void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.FirmwareDebug);
    }

    @Override
    public final void processPacket(final Packet packet) {
        if (packet.isType(Packet.PacketType.FD_Packet)) {
            final FirmwareDebugPacket fdPacket = (FirmwareDebugPacket)packet;
            synchronized (state) {
                // The packet's millisecond time becomes the event header.
                final Timestamp2 timestamp = Timestamp2.fromMillis(fdPacket.timeMillis);
                // Copying the payload keeps the stored event independent of the packet's array.
                state.data = new FirmwareDebugData(timestamp, Arrays.copyOf(fdPacket.data,fdPacket.data.length));
                // The posted task delivers this exact object, even if state.data is replaced
                // before the task runs.
                final FirmwareDebugSource.Data data = state.data;
                if (!listeners.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (FirmwareDebugListener listener : listeners) {
                                listener.onFirmwareDebugData(data);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public final void addListener(final FirmwareDebugListener listener) {
        listeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        listeners.clear();
    }

    static final class State {
        FirmwareDebugSource.Data data;
    }

    /**
     * Keeps the array it is given without copying it; processPacket always passes a fresh copy.
     * toString prints only the payload bytes, not the header.
     */
    static final class FirmwareDebugData extends BaseEventData implements FirmwareDebugSource.Data {
        private final byte[] data;
        public FirmwareDebugData(final Timestamp2 header, final byte[] data) {
            super(header);
            this.data = data;
        }
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("FirmwareDebugData [");
            builder.append("data=");
            builder.append(Arrays.toString(data));
            builder.append("]");
            return builder.toString();
        }
    }

}
