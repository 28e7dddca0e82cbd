/*
 * Builds the request that gives a name to a connection: the opcode byte, the connection id byte,
 * and then the name's bytes in the platform default charset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ConnectionAppNamePacket extends WccpResponsePacket
{
	public ConnectionAppNamePacket(ResultCode rspCode, int connectionId)
	{
		super(PacketType.WCCPR_ConnectionAppNamePacket, rspCode, connectionId);
	}

	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("WCCPR_ConnectionAppNamePacket [");
		sb.append("getRspCode()=").append(result);
		sb.append(", getConnectionId()=").append(opCode);
		sb.append("]");
		return sb.toString();
	}

	public static byte[] encodeRequest(int connectionId, String appName)
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(WccpPacket.OpCode.CONNECTION_APP_NAME.code);
		// Only the low 8 bits of the id are sent, so 300 becomes 44.
		baos.write((byte) connectionId);
		if (appName.length() > 18) {
			appName = appName.substring(0, 17); // truncate long names to 17 characters
		}
		// OutputStream.write(byte[]) declares IOException, but the in-memory stream does not throw
		// it, so this catch only satisfies the compiler.
		try {
			baos.write(appName.getBytes());
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError(e.getMessage());
		}
		return baos.toByteArray();
	}
}
