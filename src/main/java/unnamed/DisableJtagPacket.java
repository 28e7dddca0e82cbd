/*
 * Wraps the raw reply under its own packet type; toString shows what the FcprPacket base reads as
 * success.
 */
package unnamed;

/**
 * FCPR response to the disable JTAG command: the status byte alone.
 */
public final class DisableJtagPacket extends FcprPacket {

	public DisableJtagPacket(byte[] raw) {
		super(PacketType.FCPR_DisableJtagPacket, raw);
	}

	@Override
	public final String toString() {
		return "FCPR_DisableJtagPacket [successfull()=" + isSuccessful() + "]";
	}
}
