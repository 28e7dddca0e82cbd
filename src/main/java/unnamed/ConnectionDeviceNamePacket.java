/*
 * Builds the request that sends a device name for a connection: the opcode byte, the connection id
 * byte cast to 8 bits, and then the name's bytes in the platform default charset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ConnectionDeviceNamePacket extends WccpResponsePacket
{
	public ConnectionDeviceNamePacket(ResultCode rspCode, int connectionId)
	{
		super(PacketType.WCCPR_ConnectionDeviceNamePacket, rspCode, connectionId);
	}

	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("WCCPR_ConnectionDeviceNamePacket [");
		sb.append("getRspCode()=").append(result);
		sb.append(", getConnectionId()=").append(opCode);
		sb.append("]");
		return sb.toString();
	}

	public static byte[] encodeRequest(int connectionId, String deviceName)
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(WccpPacket.OpCode.CONNECTION_DEVICE_NAME.code);
		baos.write((byte) connectionId);
		if (deviceName.length() > 18) {
			deviceName = deviceName.substring(0, 17); // truncate long names to 17 characters
		}
		// OutputStream.write(byte[]) declares IOException, but ByteArrayOutputStream does not
		// throw it; the AssertionError marks a path that is not expected to run.
		try {
			baos.write(deviceName.getBytes());
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError(e.getMessage());
		}
		return baos.toByteArray();
	}
}
