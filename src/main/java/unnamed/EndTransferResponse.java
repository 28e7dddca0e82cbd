/*
 * Wraps the raw reply under its own packet type; toString shows what the FcprPacket base reads as
 * success.
 */
package unnamed;

/**
 * FCPR response to the end transfer command: the status byte alone.
 */
public final class EndTransferResponse extends FcprPacket {

	public EndTransferResponse(byte[] raw) {
		super(PacketType.FCPR_EndTransferPacket, raw);
	}

	@Override
	public final String toString() {
		return "FCPR_EndTransferPacket [successfull()=" + isSuccessful() + "]";
	}
}
