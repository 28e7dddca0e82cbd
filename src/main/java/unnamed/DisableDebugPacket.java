/*
 * Wraps the raw reply under its own packet type; toString shows what the FcprPacket base reads as
 * success.
 */
package unnamed;

/**
 * FCPR response to the disable debug command: the status byte alone.
 */
public final class DisableDebugPacket extends FcprPacket {

	public DisableDebugPacket(byte[] raw) {
		super(PacketType.FCPR_DisableDebugPacket, raw);
	}

	@Override
	public final String toString() {
		return "FCPR_DisableDebugPacket [successfull()=" + isSuccessful() + "]";
	}
}
