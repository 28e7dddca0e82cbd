/*
 * Decodes a read-mode response: one unsigned byte mapped to a trainer mode through Mode.fromCode,
 * read even when the response code reports failure.
 */
package unnamed;

public final class ReadModePacket extends TrainerResponsePacket {

	public ReadModePacket(ResponseCode2 responseCode, ByteReader byteReader) {
		super(PacketType.CPMCPWR_ReadModePacket, responseCode);
		bikeTrainerMode = KickrCapability.Mode.fromCode(byteReader.readUint8());
	}

	@Override
	public final String toString() {
		return "CPMCPWR_ReadModePacket [bikeTrainerMode=" + bikeTrainerMode
				+ ", getResponseCode()=" + responseCode + "]";
	}

	public final KickrCapability.Mode bikeTrainerMode;
}
