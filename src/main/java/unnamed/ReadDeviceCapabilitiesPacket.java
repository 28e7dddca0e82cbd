/*
 * Wraps the 16-bit capability word from a read-device-capabilities response.
 */
package unnamed;

public final class ReadDeviceCapabilitiesPacket extends TrainerResponsePacket {


	public ReadDeviceCapabilitiesPacket(ResponseCode2 responseCode, ByteReader byteReader) {
		super(PacketType.CPMCPWR_ReadDeviceCapabilitiesPacket, responseCode);
		// The word is read only on success; -1, outside the uint16 range, marks a failed response.
		if (responseCode.isSuccess())
		{
			deviceCapabilities = byteReader.readUint16();
		}
		else
		{
			deviceCapabilities = -1;
		}
	}

	@Override
	public final String toString() {
		return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities=" + deviceCapabilities + "]";
	}

	public final int deviceCapabilities;
}
