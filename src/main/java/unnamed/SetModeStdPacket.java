/*
 * Response to a standard-mode request, optionally carrying a one-byte level (-1 when absent), plus
 * encode for a fixed two-byte request.
 */
package unnamed;

public final class SetModeStdPacket extends TrainerResponsePacket {

	public SetModeStdPacket(ResponseCode2 responseCode, ByteReader reader) {
		super(PacketType.CPMCPWR_SetModeStdPacket, responseCode);
		if (reader.remaining() > 0)
			level = reader.readUint8(); 
		else
			level = -1;
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetModeStdPacket [level=" + level
				+ ", getRspCode()=" + responseCode + "]";
	}

	public final int level;

	public static byte[] encode()
	{
		// The second byte is always the constant 2; encode takes no arguments.
		return new byte[] {
                OpCode.TRAINER_SET_STANDARD_MODE.code, // setting mode
                2,
		};
	}
}
