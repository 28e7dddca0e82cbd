/*
 * Converts between a resistance fraction and its inverted 0..0x3FFF wire form, decoding the
 * response and encoding the request.
 */
package unnamed;

public final class SetModeResPacket extends TrainerResponsePacket {

	public SetModeResPacket(ResponseCode2 responseCode, ByteReader reader) {
		super(PacketType.CPMCPWR_SetModeResPacket, responseCode);
		// Inverse of encode: raw 12287 gives 1 - 12287/16383 ≈ 0.25; no payload gives -1.
		if (reader.remaining() > 0)
			resistance = 1.0f - (float)reader.readUint16() / (float)0x3FFF;
		else
			resistance = -1.0f;			
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetModeResPacket [resistance=" + this.resistance
				+ ", getRspCode()=" + this.responseCode+ "]";
	}

	public final float resistance;
	
	public static byte[] encode(float resistance)
	{
		// 0.25 becomes 0.75 × 16383 = 12287, sent low byte first; 1 gives 0 and 0 gives 16383.
		int resistanceInt = UnsignedUtil.toUnsigned16((int)((1.0f - resistance)* 0x3FFF)); 
		return new byte[] {
            OpCode.TRAINER_SET_RESISTANCE_MODE.code, // setting value
            (byte)(resistanceInt), (byte)(resistanceInt >> 8), // target level
		};
	}
}
