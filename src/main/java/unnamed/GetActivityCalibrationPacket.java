/*
 * Builds the request for an activity type's calibration data and decodes the reply: the activity
 * type, a calibration index and, only on success, the remaining bytes as raw data. Decoding goes
 * through decodeResponse, which logs an unknown activity type code and then returns null instead
 * of a packet, so callers must check the result.
 */
package unnamed;

import java.util.Arrays;

public final class GetActivityCalibrationPacket extends ResponsePacket {
	private static final Logger log = new Logger("TXCPR_GetActivityCalibrationPacket");
	public final DataMode activityType;
	public final int calibrationIndex;
	public final byte[] data;

	private GetActivityCalibrationPacket(ResponseCode responseCode, DataMode activityType, int calibrationIndex, byte[] data) {
		super(PacketType.TXCPR_GetActivityCalibrationPacket, responseCode);
		this.activityType = activityType;
		this.calibrationIndex = calibrationIndex;
		this.data = data;
	}

	public static GetActivityCalibrationPacket decodeResponse(ResponseCode responseCode, ByteReader in) {
		GetActivityCalibrationPacket p = null;
		final int activityTypeCode = in.readUint8();
		final DataMode activityType = DataMode.fromCode(activityTypeCode);
		if (activityType == null) log.error("decode invalid activityTypeCode", activityTypeCode);
		else {
			final int calibrationIndex = in.readUint8();
			// On a failure response the data bytes are not read, and data stays null.
			final byte[] data = responseCode.isSuccess() ? in.readRemaining() : null;
			p = new GetActivityCalibrationPacket(responseCode, activityType, calibrationIndex, data);
		}
		return p;
	}

	@Override public final String toString() {
		return "TXCPR_GetActivityCalibrationPacket [" + activityType + " " + calibrationIndex + " " + Arrays.toString(data) + " " + rspCode + "]";
	}

	public static byte[] encodeRequest(DataMode activityType) {
		ByteWriter out = new ByteWriter();
		out.writeUint8(TypedPacket.OpCode.GetActivityCalibration.code);
		out.writeUint8(activityType.code);
		// Writes a fixed third byte of 1 after the opcode and the activity type code, so the
		// request is three bytes long.
		out.writeUint8(1);
		return out.toByteArray();
	}
}
