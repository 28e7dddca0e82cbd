/*
 * Response type for a connection confirmation, and the two-byte request made of the opcode and the
 * low 8 bits of the connection id.
 */
package unnamed;

public final class ConnectionConfirmPacket extends WccpResponsePacket
{
	public ConnectionConfirmPacket(ResultCode rspCode, int connectionId)
	{
		super(PacketType.WCCPR_ConnectionConfirmPacket, rspCode, connectionId);
	}

	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("WCCPR_ConnectionConfirmPacket [");
		sb.append("getRspCode()=").append(result);
		sb.append(", getConnectionId()=").append(opCode);
		sb.append("]");
		return sb.toString();
	}

    public static byte[] encodeRequest(int connectionId)
    {
        return new byte[]{WccpPacket.OpCode.CONNECTION_CONFIRM.code, (byte) connectionId};
    }
}
