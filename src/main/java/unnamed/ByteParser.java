/*
 * Sends ConsoleCommand frames over a serial connection, stamping each one with the current
 * sequence and machine id bytes. While polling, it supplies a data request as the frame to send.
 * send and sendCommandWithValue go through write, while sendNow uses writeNow. pause and resume
 * only flip the paused flag.
 */
package unnamed;

/**
 * Serial link using the standard Bluetooth Serial Port Profile UUID, with reconnecting on. Every
 * frame carries sequence, machineIdHigh and machineIdLow.
 */
public final class ByteParser extends
		BluetoothSerialConnection {
	public byte sequence = 0;
	public byte machineIdHigh = 0;
	public byte machineIdLow = 0;

	@Override
	public final void resume() {
		this.paused = false;
	}

	public final void pause() {
		this.paused = true;
	}

	public ByteParser(final String bpmData) {
		super(bpmData);
		this.address = bpmData;
		this.serviceUuid = "00001101-0000-1000-8000-00805f9b34fb";
		this.sequence = -16;
		this.machineIdHigh = 0;
		this.machineIdLow = 0;
		this.autoReconnect = true;
	}

	public void sendCommandWithValue(final ConsoleCommand command, final int power) {
		// Writes power plus 2 into the command's first payload byte, an array the caller shares,
		// so power 5 sends 7. A result of 0 (power -2) makes buildFrame drop the payload.
		command.payload[0] = (byte) ((byte) (power + 1) + 1);
		super.write(command.buildFrame(this.sequence, this.machineIdHigh, this.machineIdLow));
	}

	public void send(final ConsoleCommand command) {
		super.write(command.buildFrame(this.sequence, this.machineIdHigh, this.machineIdLow));
	}

	public void sendNow(final ConsoleCommand command) {
		// a NULL command goes out as a single zero byte
		if (command.type == ConsoleCommand.CommandId.NULL) {
			super.writeNow(new byte[] { 0 });
		}
		else {
			super.writeNow(command.buildFrame(this.sequence, this.machineIdHigh, this.machineIdLow));
		}
	}

	/**
	 * While polling, the console is asked for its data whenever nothing else is queued.
	 */
	@Override
	protected byte[] pollFrame() {
		final ConsoleCommand getData = trainer.commandMap.get(ConsoleCommand.CommandId.SEND_GET_DATA);
		// Returns null when the trainer's commandMap has no SEND_GET_DATA entry.
		return getData == null ? null : getData.buildFrame(this.sequence, this.machineIdHigh, this.machineIdLow);
	}

	public static byte parse(final byte b) {
		// Wraps on underflow: 0 becomes -1, that is 0xFF.
		return (byte)(b - 1);
	}

	/**
	 * id must equal the entry's row position in the equipment list; protocolCode is what selecting
	 * that row passes to the step controller.
	 */
	public enum RunningType
	{
		ICONSOLE_PLUS_TYPE_BIKE(0, Trainer.EquipmentType.TYPE_BIKE, "iConsole+", MainResources.Drawable.equipment_bike, 18),
		ICONSOLE_PLUS_TYPE_ELLIPTICAL(1, Trainer.EquipmentType.TYPE_ELLIPTICAL, "iConsole+", MainResources.Drawable.equipment_elliptical, 19),
		IBIKING_TYPE_BIKE(2, Trainer.EquipmentType.TYPE_BIKE, "iBiking", MainResources.Drawable.equipment_bike, 20),
		IRUNNING_TYPE_TREADMILL(3, Trainer.EquipmentType.TYPE_TREADMILL, "iRunning", MainResources.Drawable.equipment_treadmill, 21);

		public String displayName;
		public int iconRes;
		public int id;
		public int protocolCode;
		public Trainer.EquipmentType deviceType;

		private RunningType(final int id, final Trainer.EquipmentType deviceType, final String displayName, final int iconRes, final int protocolCode) {
			this.id = id;
			this.deviceType = deviceType;
			this.displayName = displayName;
			this.iconRes = iconRes;
			this.protocolCode = protocolCode;
		}
	}
}
