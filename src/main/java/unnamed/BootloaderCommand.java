/*
 * Abstract base for firmware bootloader packets; it passes its PacketType to Packet, while
 * CommandCode maps between one-byte codes and their names.
 */
package unnamed;

/**
 * Base of the firmware control point (bootloader) packets. CommandCode is the first byte of each
 * command and of its response.
 */
public abstract class BootloaderCommand extends Packet {

	public static enum CommandCode {
		NULL(0x00),
		INIT_DATA_TRANSFER(0x01),
		READ_DEVICE_INFO(0x02),
		END_TRANSFER(0x03),
		ENABLE_DEBUG(0x04),
		DISABLE_DEBUG(0x05),
		ENABLE_JTAG(0x06),
		DISABLE_JTAG(0x07),
		SELF_TEST_COMMAND(0x08),
		GET_BOOTLOAD_VERSION(0x09),
		GOTO_DFU_MODE(0x0A),
		REBOOT(0x0B),
		DATA_BLOCK_START(0x0C),
		DATA_PACKET(0x0D),
		DATA_BLOCK_END(0x0E),
		;

		final byte code;

		CommandCode(int code) {
			this.code = (byte) code;
		}

		/**
		 * Unknown codes map to NULL, so this never returns null.
		 */
		public static CommandCode fromCode(byte code) {
			// A linear search: fromCode((byte) 0x0B) returns REBOOT, and fromCode((byte) 0x20)
			// falls through to NULL.
			for (CommandCode val : values()) {
				if (val.code == code) {
					return val;
				}
			}
			return NULL;
		}
	}

	protected BootloaderCommand(PacketType type) {
		super(type);
	}
}
