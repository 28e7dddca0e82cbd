/*
 * Payload-free response built by decode2 for TRAINER_TEST_OP, holding only its response code.
 */
package unnamed;

public final class TestOpPacket extends TrainerResponsePacket {

	public TestOpPacket(ResponseCode2 responseCode) {
		super(PacketType.CPMCPWR_TestOpPacket, responseCode);
	}

	@Override
	public final String toString() {
		return "CPMCPWR_TestOpPacket [" + responseCode + "]";
	}

}
