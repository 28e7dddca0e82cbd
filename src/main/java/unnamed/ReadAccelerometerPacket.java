/*
 * Holds the three axis readings from a read-accelerometer response, which
 * TrainerResponsePacket.decode2 constructs after consuming the opcode and response-code bytes.
 */
package unnamed;

import unnamed.TrainerFeatures.Accelerometer;

public final class ReadAccelerometerPacket extends TrainerResponsePacket  implements Accelerometer {
	
	public ReadAccelerometerPacket(ResponseCode2 responseCode, ByteReader reader) {
		super(PacketType.CPMCPWR_ReadAccelerometerPacket, responseCode);
		// Axes are read as signed 16-bit values only on success; otherwise all three are -1, which
		// is also a legal reading, so check responseCode.
		if (responseCode.isSuccess())
		{
			xAxis = reader.readInt16();
			yAxis = reader.readInt16();
			zAxis = reader.readInt16();
		}
		else
		{
			xAxis = -1;
			yAxis = -1;
			zAxis = -1;			
		}
	}

	@Override
	public final String toString() {
		return "CPMCPWR_ReadAcceleromoterPacket [x_axis=" + xAxis + ", y_axis=" + yAxis
				+ ", z_axis=" + zAxis + ", getResponseCode()="
				+ responseCode + "]";
	}
	
	private final int xAxis;
	private final int yAxis;
	private final int zAxis;
}
