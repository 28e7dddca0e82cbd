/*
 * Response to a simulation-mode request; encode packs grade, rolling-resistance coefficient and
 * wind into a seven-byte request.
 */
package unnamed;

public final class SetModeSimPacket extends TrainerResponsePacket {
	
	public SetModeSimPacket(ResponseCode2 responseCode) {
		super(PacketType.CPMCPWR_SetModeSimPacket, responseCode);
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetModeSimPacket [" + responseCode + "]";
	}

    public static byte[] encode(float grade, float crr, float wind)
    {
        // Fixed-point scales: grade ×100, Crr ×10000, wind ×1000; Crr 0.004 becomes 40 and wind
        // 2.5 becomes 2500, each sent low byte first, fractions cut toward zero.
        int gradeVal = UnsignedUtil.toUnsigned16((int)(grade * 100));
        int crrVal = UnsignedUtil.toUnsigned16((int)(crr * 10000));
        int windVal = UnsignedUtil.toUnsigned16((int)(wind * 1000));
        return new byte[] {
            OpCode.TRAINER_SET_SIM_MODE.code, // setting simulation
            (byte)gradeVal, (byte)(gradeVal >> 8), // grade level
            (byte)crrVal, (byte)(crrVal >> 8),     // Crr value
            (byte)windVal, (byte)(windVal >> 8)    // wind value
        };
    }
}
