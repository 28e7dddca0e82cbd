/*
 * Handles resetting an activity type's calibration: it encodes a two-byte request of the opcode
 * and the type code, and it decodes a response that carries one type byte.
 */
package unnamed;

public final class ResetActivityCalibrationPacket extends ResponsePacket {
	
	private static final Logger LOG = new Logger("TXCPR_ResetActivityCalibrationPacket");
	
	public final DataMode activityType;
	
	private ResetActivityCalibrationPacket(ResponseCode responseCode, DataMode activityType) {
		super(PacketType.TXCPR_ResetActivityCalibrationPacket, responseCode);
		this.activityType = activityType;
	}

	@Override
	public final String toString() {
		return "TXCPR_ResetActivityCalibrationPacket [" + activityType + " " + rspCode + "]";
	}

	/**
	 * Returns null when the type byte doesn't map to a known DataMode.
	 */
	public static ResetActivityCalibrationPacket decode(ResponseCode rspCode, ByteReader br) {
		ResetActivityCalibrationPacket pkt = null;
		
		final int activityTypeCode = br.readUint8();
		final DataMode activityType = DataMode.fromCode(activityTypeCode);
		if (activityType == null) {
			LOG.error("decodeRsp invalid activityTypeCode", activityTypeCode);
		}
		else {
			pkt = new ResetActivityCalibrationPacket(rspCode, activityType);
		}
		
		return pkt;
	}
	
	public static byte[] encodeRequest(DataMode activityType) {
		ByteWriter bp = new ByteWriter();
		bp.writeUint8(OpCode.ResetActivityCalibration.code);
		bp.writeUint8(activityType.code);
		return bp.toByteArray();
	}
}
