/*
 * Holds a state name taken from the reader's whole content as a string, with no trimming, and
 * shows it in toString.
 */
package unnamed;

/**
 * State name Packet
 *
 */
public final class GcStateNamePacket extends Packet {

    public final String stateName;

    public GcStateNamePacket(ByteReader in) {
        super(PacketType.GCStateNamePacket);

        stateName = in.asString();
    }

    @Override
	public final String toString() {
        return "GCStateNamePacket [stateName=" + stateName + "]";
    }

}
