/*
 * Decodes a read-temperature response as a single unsigned byte (0 to 255), read regardless of the
 * response code and exposed as temperature.
 */
package unnamed;

public final class ReadTemperaturePacket extends TrainerResponsePacket {
	
	public ReadTemperaturePacket(ResponseCode2 responseCode, ByteReader reader) {
		super(PacketType.CPMCPWR_ReadTemperaturePacket, responseCode);
		temperature = reader.readUint8();
	}

	@Override
	public final String toString() {
		return "CPMCPWR_ReadTemperaturePacket [temperature=" + temperature
				+ ", getResponseCode()=" + responseCode + "]";
	}
	
	public final int temperature;
}
