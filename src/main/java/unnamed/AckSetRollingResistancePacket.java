/*
 * Payload-free packet that TrainerPacket.decode builds when the top-level opcode is TRAINER_SET_C.
 */
package unnamed;

public final class AckSetRollingResistancePacket extends TrainerPacket {

	public AckSetRollingResistancePacket() {
		super(PacketType.CPMCPW_SetRollingResistancePacket);
	}

	@Override
	public final String toString() {
		return "CPMCPW_SetRollingResistancePacket []";
	}

}
