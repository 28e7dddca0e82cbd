/*
 * Decodes a read-device-info response: a 32-bit serial number followed by a 16-bit ANT ID, both
 * read regardless of the response code.
 */
package unnamed;

import unnamed.TrainerFeatures.DeviceInfo;

public final class ReadDeviceInfoPacket extends TrainerResponsePacket implements DeviceInfo {


	public ReadDeviceInfoPacket(ResponseCode2 responseCode, ByteReader byteReader) {
		super(PacketType.CPMCPWR_ReadDeviceInfoPacket, responseCode);
		// Kept in a long so the full unsigned 32-bit range fits.
		serialNumber = byteReader.readUint32();
		antId = byteReader.readUint16();
	}

	@Override
	public final String toString() {
		return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + serialNumber + ", antId=" + antId + "]";
	}

	/**
	 * device's serial number
	 */
	private final long serialNumber;
	/**
	 * Ant ID of the device
	 */
	private final int antId;
}
