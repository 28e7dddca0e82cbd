/*
 * Handles setting an activity type's calibration. The request is the opcode, the type code, a
 * value byte and 1 to 15 data bytes, so 4 to 18 bytes in total. The response carries the type and
 * the value.
 */
package unnamed;

public final class SetActivityCalibrationPacket extends ResponsePacket {
	
	private static final Logger LOG = new Logger("TXCPR_SetActivityCalibrationPacket");
	
	public final DataMode activityType;
	public final int value;
	
	private SetActivityCalibrationPacket(ResponseCode responseCode, DataMode activityType, int value) {
		super(PacketType.TXCPR_SetActivityCalibrationPacket, responseCode);
		this.activityType = activityType;
		this.value = value;
	}

	@Override
	public final String toString() {
		return "TXCPR_SetActivityCalibrationPacket ["
				+ activityType
				+ " " + value
				+ " " + rspCode + "]";
	}

	/**
	 * Returns null on an unknown type code, and in that case the value byte is left unread.
	 */
	public static SetActivityCalibrationPacket decode(ResponseCode rspCode, ByteReader br) {
		SetActivityCalibrationPacket pkt = null;
		
		final int activityTypeCode = br.readUint8();
		final DataMode activityType = DataMode.fromCode(activityTypeCode);
		if (activityType == null) {
			LOG.error("decodeRsp invalid activityTypeCode", activityTypeCode);
		}
		else {
			final int value = br.readUint8();
			pkt = new SetActivityCalibrationPacket(rspCode, activityType, value);
		}
		
		return pkt;
	}
	
	/**
	 * @param data 1-15 bytes long (inclusive)
	 */
	public static byte[] encodeRequest(DataMode activityType, int value, byte[] data) {
		// An empty array and one of 16 or more bytes are both rejected before anything is written.
		if (data.length <= 0 || data.length > 15) {
			throw new IllegalArgumentException("TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
		}
		final ByteWriter bp = new ByteWriter();
		bp.writeUint8(OpCode.SetActivityCalibration.code);
		bp.writeUint8(activityType.code);
		bp.writeUint8(value);
		bp.writeBytes(data);
		return bp.toByteArray();
	}
}
