/*
 * Wraps the success flag of a crank length reply in a packet typed CPMCPSR_SetCrankLengthPacket;
 * the flag is fixed at construction and shown by toString.
 */
package unnamed;

/**
 * Reply of the cycling power control point to a set crank length request: the result only.
 */
public final class SetCrankLengthPacket extends Packet {

	private final boolean success;

	public SetCrankLengthPacket(boolean success) {
		super(PacketType.CPMCPSR_SetCrankLengthPacket);
		this.success = success;
	}

	public final boolean isSuccess() {
		return success;
	}

	@Override
	public final String toString() {
		return "CPMCPSR_SetCrankLengthPacket [success=" + success + "]";
	}
}
