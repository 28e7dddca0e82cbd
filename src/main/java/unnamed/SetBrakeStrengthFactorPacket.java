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
	 * Writes the opcode, then the factor in thousandths as a uint16: 2 becomes 2000 and 0.767
	 * gives 767.
	 */
	public static byte[] encode(double factor)
	{
		ByteWriter communicator = new ByteWriter();
		communicator.writeUint8(OpCode.TRAINER_SET_BRAKE_STRENGTH_FACTOR.code); // setting brakestrengthfactor
		communicator.writeUint16((int) (factor * (double)1000.0));

		return communicator.toByteArray();
	}
}
