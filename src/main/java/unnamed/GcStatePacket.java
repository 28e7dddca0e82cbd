/*
 * Decodes one unsigned byte into a workout state through
 * WorkoutStateCapability.WorkoutState.fromCode and keeps it in the public state field.
 */
package unnamed;

/**
 * Workout state packet.
 */
public final class GcStatePacket extends Packet {
	
	public final WorkoutStateCapability.WorkoutState  state;
	
    /**
     * Constructor
     */
    public GcStatePacket(ByteReader in) {
        super(PacketType.GCStatePacket);

        state = WorkoutStateCapability.WorkoutState.fromCode(in.readUint8());
    }

    @Override
	public final String toString() {
        return "GCStatePacket [stateCode=" + state.toString() + "]";
    }

}
