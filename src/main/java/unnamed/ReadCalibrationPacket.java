/*
 * Decodes a read-calibration response into a raw slope, its scaled strain-gauge slope, a
 * temperature slope and a one-byte value, reading all four whatever the response code.
 */
package unnamed;

import unnamed.TrainerFeatures.Calibration;

public final class ReadCalibrationPacket extends TrainerResponsePacket implements Calibration {
	
	public ReadCalibrationPacket(ResponseCode2 responseCode, ByteReader reader) {
		super(PacketType.CPMCPWR_ReadCalibrationPacket, responseCode);
		slope = reader.readUint16();
		// Raw slope times 2e-6: 5000 gives 0.01.
		strainGaugeSlope = slope * 2e-06;
		// Signed thousandths: -250 gives -0.25.
		temperatureSlope = (double)reader.readInt16() / 1000.0;
		dpot = reader.readUint8();
	}

	@Override
	public final String toString() {
		return "CPMCPWR_ReadCalibrationPacket [slope=" + slope + ", strainGaugeSlope=" + strainGaugeSlope + ", temperatureSlope=" + temperatureSlope + ", dpot=" + dpot + "]";
	}
	
	private final int slope;
	private final double strainGaugeSlope;
	private final double temperatureSlope;
	private final int dpot;
}
