/*
 * Handles setting the activity type. The request is the opcode and one type code. The response
 * carries two type codes, stored as requested and actual, and both must decode.
 */
package unnamed;

public final class SetActivityTypePacket extends ResponsePacket {
	
	private static final Logger LOG = new Logger("TXCPR_SetActivityTypePacket");
	
	public final DataMode requestedType;
	public final DataMode actualType;
	
	private SetActivityTypePacket(ResponseCode responseCode, DataMode requestedType, DataMode actualType) {
		super(PacketType.TXCPR_SetActivityTypePacket, responseCode);
		this.requestedType = requestedType;
		this.actualType = actualType;
	}

	/**
	 * Decoding stops at the first unknown code and returns null; the second byte is read only when
	 * the first one is valid.
	 */
	public static SetActivityTypePacket decode(ResponseCode rspCode, ByteReader br) {
		SetActivityTypePacket pkt = null;
		
		final int reqCode = br.readUint8();
		final DataMode requestedType = DataMode.fromCode(reqCode);
		if (requestedType == null) {
			LOG.error("decodeRsp invalid requestedActivityTypeCode", reqCode);
		}
		else {
			final int actualCode = br.readUint8();
			final DataMode actualType = DataMode.fromCode(actualCode);
			if (actualType == null) {
				LOG.error("decodeRsp invalid actualActivityTypeCode", actualCode);
			}
			else {
				pkt = new SetActivityTypePacket(rspCode, requestedType, actualType);
			}
		}
		
		return pkt;
	}

	@Override
	public final String toString() {
		return "TXCPR_SetActivityTypePacket [req=" + requestedType + " act=" + actualType + " " + rspCode + "]";
	}

	/**
	 * The request is two bytes long: the opcode and the type code.
	 */
	public static byte[] encodeRequest(DataMode activityType) {
		ByteWriter bp = new ByteWriter();
		bp.writeUint8(OpCode.SetActivityType.code);
		bp.writeUint8(activityType.code);
		return bp.toByteArray();
	}
}
