/*
 * Represents the device's reply to an abort request, which carries only a response code, and
 * builds that request as a single opcode byte.
 */
package unnamed;

public final class AbortOperationPacket extends ResponsePacket {
	/**
	 * The request is the opcode alone.
	 */
	public static byte[] encodeRequest() {
		return new byte[] { TypedPacket.OpCode.AbortOperation.code };
	}

	protected AbortOperationPacket(ResponseCode responseCode) {
		super(PacketType.TXCPR_AbortOperationPacket, responseCode);
	}

	@Override public final String toString() {
		return "TXCPR_AbortOperationPacket [getRspCode()=" + this.rspCode + "]";
	}

}
