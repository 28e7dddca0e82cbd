/*
 * Builds the reply from a success flag and a reader positioned at the length field.
 */
package unnamed;

/**
 * Reply of the cycling power control point to a crank length request: the result, and on success
 * the crank length, sent in half millimetres and kept here in millimetres.
 */
public final class GetCrankLengthPacket extends Packet {

	private final boolean success;
	public final double crankLength;

	public GetCrankLengthPacket(boolean success, ByteReader reader) {
		super(PacketType.CPMCPSR_GetCrankLengthPacket);
		this.success = success;
		// Halving turns the wire value into millimetres, e.g. 345 gives 172.5; on failure nothing
		// is read and the length is 0.
		crankLength = success ? reader.readUint16() / 2.0 : 0;
	}

	public final boolean isSuccess() {
		return success;
	}

	@Override
	public final String toString() {
		return "CPMCPSR_GetCrankLengthPacket [success=" + success + ", crankLength=" + crankLength + "]";
	}
}
