/*
 * Tags the raw reply with its packet type; FcprPacket works out success, which is all toString
 * reports.
 */
package unnamed;

/**
 * FCPR response to the get bootload version command: the status byte alone.
 */
public final class GetBootloadVersionPacket extends FcprPacket {

	public GetBootloadVersionPacket(byte[] raw) {
		super(PacketType.FCPR_BootloadVersionPacket, raw);
	}

	@Override
	public final String toString() {
		return "FCPR_BootloadVersionPacket [successfull()=" + isSuccessful() + "]";
	}
}
