/*
 * Response to an ERG-mode request, optionally carrying a 16-bit watts value, plus encode for the
 * request.
 */
package unnamed;

public final class SetModeErgPacket extends TrainerResponsePacket {
	
	public SetModeErgPacket(ResponseCode2 responseCode, ByteReader reader) {
		super(PacketType.CPMCPWR_SetModeErgPacket, responseCode);
		// An empty remainder leaves ergWatts at -1.
		if (reader.remaining() > 0)
			ergWatts = reader.readUint16();
		else
			ergWatts = -1;
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetModeErgPacket [ergWatts=" + ergWatts
				+ ", getRspCode()=" + responseCode + "]";
	}
	
	/**
	 * erg target power in watts
	 */
	final int ergWatts;

	/**
	 * Little-endian uint16: 300 W becomes 0x2C, 0x01; only the low 16 bits of watts are sent.
	 */
	public static byte[] encode(int watts)
	{
		return new byte[] { 
		    OpCode.TRAINER_SET_ERG_MODE.code, // setting value
		    (byte)watts, (byte)(watts >> 8),  // target watts
		};
	}
}
