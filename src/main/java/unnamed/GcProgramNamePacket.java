/*
 * Holds a program name read from the reader as a string, kept exactly as decoded with no trimming.
 */
package unnamed;

public final class GcProgramNamePacket extends Packet {

    public final String programName;

    public GcProgramNamePacket(ByteReader in) {
        super(PacketType.GCProgramNamePacket);

        programName = in.asString();
    }

    @Override
	public final String toString() {
        return "GCProgramNamePacket [programName=" + programName + "]";
    }

}
