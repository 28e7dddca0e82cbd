/*
 * Wraps the raw reply under its own packet type; toString shows what the FcprPacket base reads as
 * success.
 */
package unnamed;

/**
 * FCPR response to the enable JTAG command: the status byte alone.
 */
public final class EnableJtagPacket extends FcprPacket {

	public EnableJtagPacket(byte[] raw) {
		super(PacketType.FCPR_EnableJtagPacket, raw);
	}

	@Override
	public final String toString() {
		return "FCPR_EnableJtagPacket [successfull()=" + isSuccessful() + "]";
	}
}
