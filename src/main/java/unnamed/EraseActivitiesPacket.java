/*
 * Represents the device's reply to an erase-activities request and holds only the response code
 * kept by the superclass.
 */
package unnamed;

public final class EraseActivitiesPacket extends ResponsePacket {
	public EraseActivitiesPacket(ResponseCode responseCode) {
		super(PacketType.TXCPR_EraseActivitiesPacket, responseCode);
	}

	@Override public final String toString() {
		return "TXCPR_EraseActivitiesPacket [getRspCode()=" + this.rspCode + "]";
	}
}
