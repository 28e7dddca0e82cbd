/*
 * Decodes the reply that names the device's current activity type, and exposes the opcode used to
 * request it.
 */
package unnamed;

public final class GetActivityTypePacket extends ResponsePacket {
	private static final Logger log = new Logger("TXCPR_GetActivityTypePacket");
	public final DataMode activityType;

	private GetActivityTypePacket(ResponseCode responseCode, DataMode activityType) {
		super(PacketType.TXCPR_GetActivityTypePacket, responseCode);
		this.activityType = activityType;
	}

	@Override public final String toString() {
		return "TXCPR_GetActivityTypePacket [" + activityType + " " + this.rspCode + "]";
	}

	public static byte getCode() {
		return TypedPacket.OpCode.GetActivityType.code;
	}

	/**
	 * Reads one type code, whatever the response code is. An unknown code is logged and yields
	 * null, so callers must check the result before using it.
	 */
	public static GetActivityTypePacket decodeResponse(ResponseCode responseCode, ByteReader in) {
		final int activityTypeCode = in.readUint8();
		final DataMode activityType = DataMode.fromCode(activityTypeCode);
		if (activityType == null) {
			log.error("decodeRsp invalid activityTypeCode", activityTypeCode);
			return null;
		}
		return new GetActivityTypePacket(responseCode, activityType);
	}
}
