/*
 * Base for responses to trainer requests: holds the decoded response code and parses the body of a
 * response frame. decode2 expects the reader positioned after the outer RESPONSE opcode, reads the
 * request opcode and the response code, then builds the matching subclass, passing the reader to
 * those that parse further fields. Each subclass constructor decides whether its fields are read
 * only on success.
 */
package unnamed;

public abstract class TrainerResponsePacket extends TrainerPacket {
	
	/**
	 * Each constant keeps its one-byte wire value; only SUCCESS counts as success, so reserved and
	 * error codes all take the failure paths in subclasses.
	 */
	public enum ResponseCode2 {
		RESERVED(0x00),
		SUCCESS(0x01),
		OPCODE_NOT_SUPPORTED(0x02),
		UNSPECIFIED_ERROR(0x03),
		AUTHENTICATE_FAILED(0x04),
		CALIBRATION_ERROR(0x05),
		TRAINER_ERROR(0x40);
		
		public final boolean isSuccess() {
			return this == SUCCESS;
		}
		
		/**
		 * Linear scan of the seven values; an unknown code is logged and treated as
		 * UNSPECIFIED_ERROR, so decoding continues as a failed response instead of throwing.
		 */
		public static ResponseCode2 fromCode(int code) {
			for (ResponseCode2 option : VALUES){
				if (option.code == code)
					return option;
			};
			log.error("Unrecognized code " + code);
			return UNSPECIFIED_ERROR; // or something to indicate, something is wrong!
		}

		/**
		 * Cached once because values() returns a fresh array on each call.
		 */
		private static final ResponseCode2[] VALUES = ResponseCode2.values();
		private final byte code;
		private ResponseCode2(int code) { this.code = (byte)code; }
		
	}

	protected TrainerResponsePacket(PacketType packetType, ResponseCode2 rspCode) {
		super(packetType);
		responseCode = rspCode;
	}
	
	public static TrainerResponsePacket decode2(final ByteReader reader)
	{
		TrainerResponsePacket ret = null;
		// The opcode of the request being answered; unknown bytes become NULL and reach the
		// default branch.
		TrainerPacket.OpCode opCode = OpCode.fromCode(reader.readUint8());
	
		final ResponseCode2 rspCode = ResponseCode2.fromCode(reader.readUint8());
		// This code stops decoding early: the method logs a warning and returns null instead of a
		// packet.
		if (rspCode == ResponseCode2.OPCODE_NOT_SUPPORTED)
		{
			log.warn("decode OPCODE_NOT_SUPPORTED");
			return null;
		}
		// A successful response has one extra byte, its top bit masked off, before any payload; it
		// is consumed here so subclasses start reading at their own fields.
		if (rspCode.isSuccess())
		{
			byte stepNumber = (byte)(reader.readUint8()&0x7F);
			ResponseCode2.fromCode(stepNumber);
		}
		switch(opCode)
		{
		case FACTORY_CALIBRATE: 
			ret = new FactoryCalibratePacket(rspCode, reader); 
			break;
		case ENABLE_ANT_RADIO:
			ret = new EnableAntRadioPacket(rspCode);
			break;
		case SET_SLOPE:
			ret = new SetSlopePacket(rspCode);
			break;
		case SET_TEMP_SLOPE:
			ret = new SetTempSlopePacket(rspCode);
			break;
		case ASSIGN_DEVICE_INFO:
			ret = new AssignDeviceInfoPacket(rspCode);
			break;
		case READ_TEMPERATURE:
			ret = new ReadTemperaturePacket(rspCode, reader);
			break;
		case READ_ACCELEROMETER:
			ret = new ReadAccelerometerPacket(rspCode, reader);
			break;
		case TRAINER_SET_RESISTANCE_MODE:
			ret = new SetModeResPacket(rspCode, reader);
			break; 
		case TRAINER_SET_STANDARD_MODE:
			ret = new SetModeStdPacket(rspCode, reader);
			break; 
		case TRAINER_SET_ERG_MODE:
			ret = new SetModeErgPacket(rspCode, reader);
			break; 
		case TRAINER_SET_SIM_MODE:
			ret = new SetModeSimPacket(rspCode);
			break; 
		case TRAINER_SET_FTP_MODE:
			ret = new SetModeFtpPacket(rspCode, reader);
			break;
		case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
			ret = new SetRollingResistancePacket(rspCode); 
			break; 
		case TRAINER_SET_C:
			ret = new SetWindResistancePacket(rspCode); 
			break; 
		case TRAINER_SET_GRADE:
			ret = new SetGradePacket(rspCode); 
			break; 
		case TRAINER_SET_WIND_SPEED:
			ret = new SetWindSpeedPacket(rspCode); 
			break; 
		case TRAINER_SET_WHEEL_CIRCUMFERENCE: 
			ret = new SetWheelCircumferencePacket(rspCode); 
			break; 
		case TRAINER_READ_MODE:
			ret = new ReadModePacket(rspCode, reader); 
			break;
		case TRAINER_INIT_SPINDOWN:
			ret = new InitSpindownPacket(rspCode); 
			break; 
		case TRAINER_INIT_BRAKE_ON_SPINDOWN: 
			ret = new InitSpindownBrakeOnPacket(rspCode); 
			break; 
		case TRAINER_TEST_OP:
			ret = new TestOpPacket(rspCode); 
			break; 
		case READ_CALIBRATION:
			ret = new ReadCalibrationPacket(rspCode, reader); 
			break; 
		case READ_DEVICE_INFO:
			ret = new ReadDeviceInfoPacket(rspCode, reader); 
			break; 
		case READ_DEVICE_CAPABILITIES:
			ret = new ReadDeviceCapabilitiesPacket(rspCode, reader); 
			break; 
		case TRAINER_SET_BRAKE_STRENGTH_FACTOR:
			ret = new SetBrakeStrengthFactorPacket(rspCode); 
			break; 
		
		// Unmatched opcodes are logged and decode2 returns null.
		default:
			log.error("create unexpected inner op code" , opCode);
			break;
		}
		return ret;
	}

	public final ResponseCode2 responseCode;
	
	private static final Logger log = new Logger("CPMCPWR_Packet");

}
