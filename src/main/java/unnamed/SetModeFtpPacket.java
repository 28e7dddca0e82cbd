/*
 * Response to an FTP-mode request; when bytes remain it reads a 16-bit power and a 16-bit percent,
 * otherwise both stay -1.
 */
package unnamed;

public final class SetModeFtpPacket extends TrainerResponsePacket {
	
	public SetModeFtpPacket(ResponseCode2 responseCode, ByteReader reader) {
		super(PacketType.CPMCPWR_SetModeFtpPacket, responseCode);
		// Only checks that something remains, then reads four bytes in order.
		if (reader.remaining() > 0)
		{
			ftpPower = reader.readUint16();
			ftpPercent = reader.readUint16();
		}
		else
		{
			ftpPower = -1;
			ftpPercent = -1;			
		}
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetModeFtpPacket [ftpPower=" + ftpPower
				+ ", ftpPercent=" + ftpPercent + ", getRspCode()=" + responseCode
				+ "]";
	}

	private final int ftpPower;
	private final int ftpPercent;
}
