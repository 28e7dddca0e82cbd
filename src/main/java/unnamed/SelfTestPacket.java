/*
 * Self-test response that carries only the status byte parsed by its base class.
 */
package unnamed;

public final class SelfTestPacket extends FcprPacket {

	public SelfTestPacket(byte[] raw) {
		super(PacketType.FCPR_SelfTestCommandPacket, raw);
	}
	@Override
	public final String toString() {
		return "FCPR_SelfTestCommandPacket [successfull()=" + isSuccessful() + "]";
	}




}
