/*
 * Defines the one-byte opcodes of the trainer control channel and decodes an incoming message by
 * its first byte. decode reads the opcode, looks it up through OpCode.fromCode, and either hands
 * the same reader to TrainerResponsePacket.decode2 for a response frame or builds a packet
 * directly for a few opcodes, treating those as successful.
 */
package unnamed;

import android.util.SparseArray;

public abstract class TrainerPacket extends Packet 
{
	public enum OpCode
	{	
		RESPONSE(0x01),
		RESERVED_02(0x02),
		FACTORY_CALIBRATE(0x03),
		SET_SLOPE(0x04),
		SET_TEMP_SLOPE(0x05),
		ENABLE_ANT_RADIO(0x06),
		ASSIGN_DEVICE_INFO(0x07),
		READ_TEMPERATURE(0x08),
		READ_CALIBRATION(0x09),
		READ_DEVICE_INFO(0x0A),
		SET_DEVICE_CAPABILITIES(0x0B),
		READ_DEVICE_CAPABILITIES(0x0C),
		RESERVED_20(0x20),
		READ_ACCELEROMETER(0x21),
		TRAINER_SET_RESISTANCE_MODE(0x40),
		TRAINER_SET_STANDARD_MODE(0x41),
		TRAINER_SET_ERG_MODE(0x42),
		TRAINER_SET_SIM_MODE(0x43),
		TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF(0x44),
		TRAINER_SET_C(0x45),
		TRAINER_SET_GRADE(0x46),
		TRAINER_SET_WIND_SPEED(0x47),
		TRAINER_SET_WHEEL_CIRCUMFERENCE(0x48),
		TRAINER_INIT_SPINDOWN(0x49),
		TRAINER_SET_BRAKE_STRENGTH_FACTOR(0x5B),
		TRAINER_INIT_BRAKE_ON_SPINDOWN(0x5C),
		TRAINER_READ_MODE(0x4A),
		TRAINER_SET_FTP_MODE(0x4B),
		TRAINER_CONNECT_ANT_SENSOR(0x4F),
		TRAINER_TEST_OP(0x50),
		TRAINER_SET_CONTROL_PASSCODE(0x51),
		TRAINER_RESET_CONTROL_PASSCODE(0x52),
		TRAINER_ENABLE_CONTROL(0x53),
		TRAINER_SPINDOWN_RESULT(0x5A),
		// kurt
		KURT_SET_DRIVE_CIRCUMFERENCE(0x80),
		KURT_SET_SPINDOWN_PARAMS(0x81),
		KURT_SET_DRAG_PARAMS(0x82),
		KURT_SET_MOMENT_OF_INERTIA(0x83),
		KURT_SPINDOWN_RESULT(0x8A),
		// misc
		NULL(0xFF)
		;
		
		/**
		 * Unknown codes map to the NULL constant rather than null, so the result can go straight
		 * into a switch.
		 */
		public static TrainerPacket.OpCode fromCode(int code)
		{
			OpCode opCode = BY_CODE.get(code);
			return (opCode != null) ? opCode : NULL;			
		}

		public final static TrainerPacket.OpCode[] VALUES = values();
		/**
		 * Filled once by the static block below from VALUES, keyed by each constant's byte code;
		 * VALUES is declared first because static initializers run in textual order.
		 */
		private static SparseArray<OpCode> BY_CODE = new SparseArray<OpCode>();
		static {
			for(OpCode opCode : VALUES)
				BY_CODE.put(opCode.code, opCode); 
		}

		/**
		 * Stored as a byte so encoders can place it directly into a request array.
		 */
		final byte code;
		private OpCode(int x) { this.code = (byte)x; }
	}
	
	protected TrainerPacket(PacketType packetType)
	{
		super(packetType);
	}
	
	public static TrainerPacket decode(final ByteReader reader) 
	{
		TrainerPacket ret = null;
		int opCodeCode = reader.readUint8();
		TrainerPacket.OpCode opCode = TrainerPacket.OpCode.fromCode(opCodeCode);

		if (opCode == null)
		{
			log.error("decode invalid opCodeCode" , opCodeCode);
			return ret;
		}

		// payload holds the bytes after the opcode and is used only by the spindown case; the
		// other cases read from reader itself.
		byte[] payload = reader.readRemaining();

		switch(opCode)
		{
		// A response frame carries its own inner opcode, so decoding continues in decode2 on the
		// same reader.
		case RESPONSE: 
			ret = TrainerResponsePacket.decode2(reader); 
			break;
		case TRAINER_SPINDOWN_RESULT:
			ret = new SpindownResultPacket(payload); 
			break;
		case TRAINER_SET_GRADE:
			ret = new AckSetGradePacket(); 
			break;
		case TRAINER_SET_C:
			ret = new AckSetRollingResistancePacket(); 
			break;
		// Non-response frames for these mode opcodes are taken as successful, so each packet is
		// given SUCCESS.
		case TRAINER_SET_STANDARD_MODE:
			ret = new SetModeStdPacket(TrainerResponsePacket.ResponseCode2.SUCCESS, reader);
			break; 
		case TRAINER_SET_SIM_MODE:
			ret = new SetModeSimPacket(TrainerResponsePacket.ResponseCode2.SUCCESS);
			break; 
		case TRAINER_SET_ERG_MODE:
			ret = new SetModeErgPacket(TrainerResponsePacket.ResponseCode2.SUCCESS, reader);
			break; 
		case TRAINER_SET_RESISTANCE_MODE:
			ret = new SetModeResPacket(TrainerResponsePacket.ResponseCode2.SUCCESS, reader);
			break; 
		case TRAINER_SET_FTP_MODE:
			ret = new SetModeFtpPacket(TrainerResponsePacket.ResponseCode2.SUCCESS, reader);
			break;
		// Any other opcode, including NULL, is logged and decode returns null.
		default:
			log.error("create unrecognized op code" , opCode);
			break;
		}
		return ret;
	}
	
	private static final Logger log = new Logger("CPMCPW_Packet");

	
}
