/*
 * Decodes the reply to a device time query. On success an unsigned 32-bit seconds count becomes
 * the device time; on failure nothing is read and the time stays null.
 */
package unnamed;

public final class GetDeviceTimePacket extends ResponsePacket {
	private final Timestamp2 deviceTime;

	public GetDeviceTimePacket(ResponseCode responseCode, ByteReader in) {
		super(PacketType.TXCPR_GetDeviceTimePacket, responseCode);
		if (rspCode.isSuccess()) {
			deviceTime = Timestamp2.fromSeconds(in.readUint32());
		} else deviceTime = null;
	}

	@Override public final String toString() {
		return "TXCPR_GetDeviceTimePacket [deviceTime=" + deviceTime + ", getRspCode()=" + this.rspCode + "]";
	}
}
