package unnamed;

/**
 * A command type plus payload. buildFrame turns it into a checksummed frame.
 */
public final class ConsoleCommand {
	public CommandId type;
	public byte status;
	private byte deviceId;
	byte[] payload;

	public ConsoleCommand(final CommandId type, final byte deviceId, final byte b) {
		this.type = type;
		this.deviceId = deviceId;
		(this.payload = new byte[1])[0] = b;
	}

	public ConsoleCommand(final CommandId type, final byte deviceId, final byte[] original) {
		this.type = type;
		this.deviceId = deviceId;
		this.payload = new byte[original.length];
		// The caller's array itself is kept. sendCommandWithValue writes into it, so the caller sees that
		// change.
		this.payload = original;
	}

	/**
	 * Leaves payload null. buildFrame then fails on payload[0], so such commands can go out only
	 * as NULL through sendNow.
	 */
	public ConsoleCommand(final CommandId type, final byte status) {
		this.type = type;
		this.status = status;
	}

	// Frame layout: header, device id, level, value, payload..., checksum (low byte of the sum of the fields).
	public final byte[] buildFrame(byte header, byte level, byte value) {
		byte checksum;
		// An empty payload, or a zero first payload byte, drops the whole payload, giving a 5-byte
		// frame whatever the payload length.
		if (this.payload.length == 0 || this.payload[0] == 0) {
			checksum = (byte)(this.deviceId + header + level + value);
			return new byte[] { header, this.deviceId, level, value, checksum };
		}
		if (this.payload.length == 1) {
			// Header -16, device id 1, level 0, value 0 and payload 7 sum to -8, so the checksum
			// byte is 0xF8.
			checksum = (byte) (this.deviceId + header + level + value + this.payload[0]);
			return new byte[] { header, this.deviceId, level, value, this.payload[0], checksum };
		}
		else if (this.payload.length == 3) {
			checksum = (byte) (this.deviceId + header + level + value + this.payload[0] + this.payload[1] + this.payload[2]);
			return new byte[] { header, this.deviceId, level, value, this.payload[0], this.payload[1], this.payload[2], checksum };
		}
		else if (this.payload.length == 11) {
			checksum = (byte)(this.deviceId + header + level + value + this.payload[0] + this.payload[1] + this.payload[2] + this.payload[3] + this.payload[4] + this.payload[5] + this.payload[6] + this.payload[7] + this.payload[8] + this.payload[9] + this.payload[10]);
			return new byte[] { header, this.deviceId, level, value, this.payload[0], this.payload[1], this.payload[2], this.payload[3], this.payload[4], this.payload[5], this.payload[6], this.payload[7], this.payload[8], this.payload[9], this.payload[10], checksum };
		}
		// Payload lengths other than 1, 3 or 11 (with a nonzero first byte) give null.
		return null;
	}

	public enum CommandId {
		NULL,
		SEND_CONNECT,
		SEND_RESET,
		SEND_STOP,
		SEND_START,
		SEND_GET_DATA,
		SEND_GET_MAX_LOAD,
		SEND_SET_RESISTANCE,
		DKN_SEND_CONNECT,
		SEND_SPORT_MODE,
		SEND_LOADING_STATUS,
		SEND_IROUTE_INFO,
		SEND_SPORT_SET_DATA,
		SEND_GET_PULSE,
		RESPONSE_CONNECT,
		RESPONSE_SPECIAL,
		RESPONSE_GET_DATA,
		RESPONSE_GET_MAX_LOAD,
		RESPONSE_SET_KEY_COMMAND_RESPONSE,
		RESPONSE_SET_RESISTANCE_RESPONSE,
		DKN_RESPONSE_CONNECT,
		RESPONSE_STOP,
		RESPONSE_RESET,
		RESPONSE_SPORT_MODE,
		RESPONSE_LOADING_STATUS,
		RESPONSE_IROUTE_INFO,
		RESPONSE_SPORT_SET_DATA,
		RESPONSE_GET_PULSE,
		ERROR_E2,
		ERROR_E5,
		ERROR_ID
	}
}
