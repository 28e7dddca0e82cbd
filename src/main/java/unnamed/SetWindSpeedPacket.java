/*
 * Payload-free response that decode2 builds for TRAINER_SET_WIND_SPEED, carrying only the response
 * code.
 */
package unnamed;

public final class SetWindSpeedPacket extends TrainerResponsePacket {

	public SetWindSpeedPacket(ResponseCode2 responseCode) {
		super(PacketType.CPMCPWR_SetWindSpeedPacket, responseCode);
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetWindSpeedPacket [" + responseCode + "]";
	}
	
	private static final Logger log = new Logger("CPMCPWR_SetWindSpeedPacket");

}
