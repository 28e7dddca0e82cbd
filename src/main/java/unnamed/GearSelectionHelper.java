/*
 * Converts each gear-selection packet into a GearSelectionData holding the front and rear
 * positions plus the packet timestamp, keeps it as the latest value, and hands it to listeners.
 * Unlike the posting helpers, listeners here are called directly on the thread that calls
 * processPacket, inside the State lock. The GearSelection capability is registered on every
 * matching packet.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public final class GearSelectionHelper extends BaseHelper implements GearSelectionSource{
	private static final Logger LOG = new Logger("GearSelectionHelper");
	private final CopyOnWriteArraySet<GearSelectionListener> listeners = new CopyOnWriteArraySet<GearSelectionListener>();
	private final State state;

	public GearSelectionHelper(final Host host) {
		super(host);
		this.state = new State();
	}
	
    @Override
    public final void processPacket(final Packet packet) {
        if (packet.isType(Packet.PacketType.GearSelectionPacket)) {
        	final GearSelectionPacket gearPacket = (GearSelectionPacket) packet;
        	final GearPosition front = gearPacket.getGear(GearSide.FRONT);
        	final GearPosition rear = gearPacket.getGear(GearSide.REAR);
        	final Data data = new GearSelectionData(packet.timestamp,front,rear);
        	// This runs for every gear packet and before the value is stored, so the capability is
        	// in place before listeners hear of it.
        	registerCapability(Capability.CapabilityType.GearSelection);
            synchronized (state) {
            	state.data = data;
                LOG.verbose("notifyGearSelectionData", data);
                // Listeners run synchronously while State is locked, so a slow listener delays the
                // next packet and holds the lock.
                for (GearSelectionListener listener : listeners) {
                    listener.onGearSelectionData(data);
                }
            }
        }
	}
    
    @Override
    public final void addListener(final GearSelectionListener listener) {
        listeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        listeners.clear();
    }

    /**
     * toString shows the front and rear positions but not the header.
     */
    final static class GearSelectionData extends BaseEventData implements GearSelectionSource.Data {
        private final GearPosition front;
        private final GearPosition rear;
        public GearSelectionData(final Timestamp2 header, final GearPosition front, final GearPosition rear) {
            super(header);
            this.front = front;
            this.rear = rear;
        }

        @Override
        public String toString() {
        	final StringBuilder builder = new StringBuilder();
        	builder.append("GearSelectionData [");
        	builder.append("front=");
        	builder.append(front);
        	builder.append(", rear=");
        	builder.append(rear);
        	builder.append("]");
        	return builder.toString();
        }
    }
    
    final static class State {
    	GearSelectionSource.Data data;
    }
	
}
