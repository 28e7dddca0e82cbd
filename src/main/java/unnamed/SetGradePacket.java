/*
 * Response to a set-grade request, plus encode for the three-byte request.
 */
package unnamed;

public final class SetGradePacket extends TrainerResponsePacket {
	
	public SetGradePacket(ResponseCode2 responseCode) {
		super(PacketType.CPMCPWR_SetGradePacket, responseCode);
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetGradePacket [" + responseCode + "]";
	}

    public static byte[] encode(float grade)
    {
        // Maps grade -1..1 onto 0..65536: 0 gives 32768 (0x8000), 0.05 gives 34406; sent low byte
        // first.
        int gradeVal = UnsignedUtil.toUnsigned16((int)(0x10000 * (1.0f + grade) / 2.0f));
        return new byte[] {
            OpCode.TRAINER_SET_GRADE.code, // setting grade
            (byte)gradeVal, (byte)(gradeVal >> 8), // grade level
        	};
    }

}
