/*
 * Builds the reply from a result flag and a reader placed at the offset field; the offset is read
 * with readInt16 only when success is true.
 */
package unnamed;

/**
 * Reply of the cycling power control point to a start offset compensation request: the result,
 * and on success the sensor's raw offset, which is the manual zero calibration's result.
 */
public final class StartSensorOffsetPacket extends Packet implements CrankCalibration.CalibrationResult {

	private final boolean success;
	public final int offset;

	public StartSensorOffsetPacket(boolean success, ByteReader reader) {
		super(PacketType.CPMCPSR_StartSensorOffsetPacket);
		this.success = success;
		// On failure nothing is read and offset is 0, so isSuccess must be checked before treating
		// 0 as a measured offset.
		offset = success ? reader.readInt16() : 0;
	}

	public final boolean isSuccess() {
		return success;
	}

	@Override
	public final String toString() {
		return "CPMCPSR_StartSensorOffsetPacket [success=" + success + ", offset=" + offset + "]";
	}
}
