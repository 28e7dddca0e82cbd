/*
 * Base type for bootloader response packets, where byte 0 carries the command op code and byte 1
 * the status. decode looks up the op code and builds the matching subclass. Each subclass passes
 * the raw bytes to this constructor, so the status is parsed in one place for all of them.
 * isSuccessful then compares that status with SUCCESS.
 */
package unnamed;

/**
 * Base class for FCPR response packets.
 */
public abstract class FcprPacket extends BootloaderCommand {

	private static final Logger log = new Logger("FCPR_Packet");

	final FcprStatus status;

	protected FcprPacket(PacketType type, byte[] raw) {
		super(type);
		// Assumes raw has at least two bytes. A status byte that is not in the table becomes
		// UNSPECIFIED_ERROR.
		status = FcprStatus.fromCode(raw[1]);
	}

	public final boolean isSuccessful() {
		return (status == FcprStatus.SUCCESS);
	}

	public static FcprPacket decode(byte[] raw) {
		FcprPacket ret = null;
		CommandCode opCode = CommandCode.fromCode(raw[0]);
		switch (opCode) {
		case INIT_DATA_TRANSFER:
			ret = new InitDataTransferPacket(raw);
			break;
		case READ_DEVICE_INFO:
			ret = new ReadDeviceInfoPacket2(raw);
			break;
		case END_TRANSFER:
			ret = new EndTransferResponse(raw);
			break;
		case ENABLE_DEBUG:
			ret = new EnableDebugPacket(raw);
			break;
		case DISABLE_DEBUG:
			ret = new DisableDebugPacket(raw);
			break;
		case ENABLE_JTAG:
			ret = new EnableJtagPacket(raw);
			break;
		case DISABLE_JTAG:
			ret = new DisableJtagPacket(raw);
			break;
		case SELF_TEST_COMMAND:
			ret = new SelfTestPacket(raw);
			break;
		case GET_BOOTLOAD_VERSION:
			ret = new GetBootloadVersionPacket(raw);
			break;
		case GOTO_DFU_MODE:
			ret = new GotoDfuResponse(raw);
			break;
		}

		// Reached for op codes that have a constant but no case above. decode then returns null to
		// its caller.
		if (ret == null) {
            log.error("create unexpected FCPR op code", opCode);
		}

		return ret;
	}


	public static enum FcprStatus {
		AUTHENTICATION_FAILED(8),
		DEVICE_INFO_MISMATCH(9),
		ENABLE_DEBUG_FAILED(7),
		INIT_DATA_TRANSFER_FAILED(3),
		NOT_READY(6),
		OPCODE_NOT_SUPPORTED(5),
		RESERVED(0),
		SUCCESS(1),
		UNSPECIFIED_ERROR(2),
		WRONG_STATE(4),
		;

		/**
		 * Cached once because values() builds a new array on every call.
		 */
		private static final FcprStatus[] VALUES = FcprStatus.values();
		private final byte code;

		FcprStatus(int code) {
			this.code = (byte) code;
		}
		public static FcprStatus fromCode(byte code) {
			for (FcprStatus val : VALUES) {
				if (val.code == code) {
					return val;
				}
			}
			return UNSPECIFIED_ERROR;
		}

	}
}
