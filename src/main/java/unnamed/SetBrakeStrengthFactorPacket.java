package unnamed;

public final class SetBrakeStrengthFactorPacket extends TrainerResponsePacket {

	public SetBrakeStrengthFactorPacket(ResponseCode2 responseCode) {
		super(PacketType.CPMCPWR_SetBrakeStrengthFactorPacket, responseCode);
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetBrakeStrengthFactorPacket [getRspCode()=" + responseCode + "]";
	}

	/**
	 * Writes the opcode, then the factor in thousandths as a uint16. Because factor is an int, 2
	 * becomes 2000 and 65 gives 65000.
	 */
	public static byte[] encode(int factor)
	{
		ByteWriter communicator = new ByteWriter();
		communicator.writeUint8(OpCode.TRAINER_SET_BRAKE_STRENGTH_FACTOR.code); // setting brakestrengthfactor
		communicator.writeUint16((int) (factor * (double)1000.0));

		return communicator.toByteArray();
	}
}
