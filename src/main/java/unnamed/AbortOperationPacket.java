package unnamed;

public final class AbortOperationPacket extends ResponsePacket {
	/**
	 * The opcode, used to match a response to this packet type.
	 */
	public static byte getCode() {
		return TypedPacket.OpCode.AbortOperation.code;
	}

	protected AbortOperationPacket(ResponseCode responseCode) {
		super(PacketType.TXCPR_AbortOperationPacket, responseCode);
	}

	@Override public final String toString() {
		return "TXCPR_AbortOperationPacket [getRspCode()=" + this.rspCode + "]";
	}

}
