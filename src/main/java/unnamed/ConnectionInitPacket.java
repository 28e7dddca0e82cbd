/*
 * Response type for starting a connection, and the two-byte request made of the opcode and the
 * confirmation mode's code.
 */
package unnamed;

public final class ConnectionInitPacket extends WccpResponsePacket
{
	public ConnectionInitPacket(ResultCode rspCode, int connectionId)
	{
		super(PacketType.WCCPR_ConnectionInitPacket, rspCode, connectionId);
	}

	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("WCCPR_ConnectionInitPacket [");
		sb.append("getRspCode()=").append(result);
		sb.append(", getConnectionId()=").append(opCode);
		sb.append("]");
		return sb.toString();
	}

	public static byte[] encodeRequest(ConnectionConfirmation.ConfirmationMode mode)
	{
		return new byte[]{WccpPacket.OpCode.CONNECTION_INIT.code, mode.code};
	}
}
