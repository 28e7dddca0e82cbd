/*
 * Wraps the raw reply under its own packet type; toString shows what the FcprPacket base reads as
 * success.
 */
package unnamed;

/**
 * FCPR response to the enable debug command: the status byte alone.
 */
public final class EnableDebugPacket extends FcprPacket {

	public EnableDebugPacket(byte[] raw) {
		super(PacketType.FCPR_EnableDebugPacket, raw);
	}

	@Override
	public final String toString() {
		return "FCPR_EnableDebugPacket [successfull()=" + isSuccessful() + "]";
	}
}
