/*
 * Response to setting the device time, and the encoder for its 10-byte request.
 */
package unnamed;

public final class SetDeviceTimePacket extends ResponsePacket {

	public SetDeviceTimePacket(ResponseCode rspCode) {
		super(PacketType.TXCPR_SetDeviceTimePacket, rspCode);
	}
	
	public static byte[] encodeRequest(Timestamp2 t2) {
		final long seconds = (long) t2.getSeconds();
		final byte[] outb = new byte[5+5];
		outb[0] = OpCode.SetDeviceTime.code;
		// seconds as little-endian uint32; the remaining bytes stay zero
		outb[1] = (byte) seconds;
		outb[2] = (byte) (seconds >> 8);
		outb[3] = (byte) (seconds >> 16);
		outb[4] = (byte) (seconds >> 24);
		return outb;
	}

	@Override
	public final String toString() {
		return "TXCPR_SetDeviceTimePacket [getRspCode()=" + rspCode + "]";
	}
}
