/*
 * Tags the raw reply with its packet type; success comes from FcprPacket and is all toString
 * shows.
 */
package unnamed;

/**
 * FCPR response to the go to DFU mode command: the status byte alone.
 */
public final class GotoDfuResponse extends FcprPacket {

	public GotoDfuResponse(byte[] raw) {
		super(PacketType.FCPR_GoToDfuModePacket, raw);
	}

	@Override
	public final String toString() {
		return "FCPR_GoToDfuModePacket [successfull()=" + isSuccessful() + "]";
	}
}
