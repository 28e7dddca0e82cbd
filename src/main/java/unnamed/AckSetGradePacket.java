/*
 * Payload-free packet that TrainerPacket.decode builds for a top-level grade opcode.
 */
package unnamed;

public final class AckSetGradePacket extends TrainerPacket {
	
	public AckSetGradePacket() {
		super(PacketType.CPMCPW_SetGradePacket);
	}

	@Override
	public final String toString() {
		return "CPMCPW_SetGradePacket []";
	}

}
