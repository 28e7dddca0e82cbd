/*
 * Response to a set-wheel-circumference request, with encode building the three-byte request.
 */
package unnamed;

public final class SetWheelCircumferencePacket extends TrainerResponsePacket {
	
	public SetWheelCircumferencePacket(ResponseCode2 responseCode) {
		super(PacketType.CPMCPWR_SetWheelCircumferencePacket, responseCode);
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetWheelCircumferencePacket [" + responseCode + "]";
	}
	
    public static byte[] encode(float wheelCircumference)
    {
    	// Scaled by 10 and cut toward zero: 2105.5 becomes 21055, sent low byte first.
    	int circValue = UnsignedUtil.toUnsigned16((int)(wheelCircumference * 10.0));
    	return new byte[] {
    		OpCode.TRAINER_SET_WHEEL_CIRCUMFERENCE .code,
            (byte)circValue,
            (byte)(circValue >> 8)
		};
    }
}
