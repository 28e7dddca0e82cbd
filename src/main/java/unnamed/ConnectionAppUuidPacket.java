/*
 * Builds the request that links a connection to a UUID: the opcode byte, the connection id byte,
 * and 16 UUID bytes, which makes 18 bytes in all.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class ConnectionAppUuidPacket extends WccpResponsePacket
{
	public ConnectionAppUuidPacket(ResultCode rspCode, int connectionId)
	{
		super(PacketType.WCCPR_ConnectionAppUuidPacket, rspCode, connectionId);
	}

	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("WCCPR_ConnectionAppUuidPacket [");
		sb.append("getRspCode()=").append(result);
		sb.append(", getConnectionId()=").append(opCode);
		sb.append("]");
		return sb.toString();
	}

	public static byte[] encodeRequest(int connectionId, UUID uuid)
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(WccpPacket.OpCode.CONNECTION_APP_UUID.code);
		baos.write((byte) connectionId);
		try {
			// A ByteBuffer writes big-endian by default, so the most significant 64 bits come
			// first, high byte first, followed by the least significant 64 bits.
			final ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
			bb.putLong(uuid.getMostSignificantBits());
			bb.putLong(uuid.getLeastSignificantBits());
			baos.write(bb.array());
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError(e.getMessage());
		}
		return baos.toByteArray();
	}
}
