package unnamed;

/**
 * Serial link using the standard Bluetooth Serial Port Profile UUID, with reconnecting on. Every
 * frame carries headerByte, levelByte and valueByte.
 */
public final class ByteParser extends
		BluetoothSerialConnection {
	public byte headerByte = 0;
	public byte levelByte = 0;
	public byte valueByte = 0;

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
		this.headerByte = -16;
		this.levelByte = 0;
		this.valueByte = 0;
		this.autoReconnect = true;
	}

	public void sendLevel(final ConsoleCommand command, final int power) {
		// Writes power + 2 into the first payload byte, wrapping as a byte. Power 5 gives 7 and
		// power 126 gives -128. Power -2 gives 0, which makes buildFrame drop the payload.
		command.payload[0] = (byte) ((byte) (power + 1) + 1);
		super.write(command.buildFrame(this.headerByte, this.levelByte, this.valueByte));
	}

	public void send(final ConsoleCommand command) {
		super.write(command.buildFrame(this.headerByte, this.levelByte, this.valueByte));
	}

	public void sendSafe(final ConsoleCommand command) {
		// a NULL command goes out as a single zero byte
		if (command.type == ConsoleCommand.CommandId.NULL) {
			super.writeNow(new byte[] { 0 });
		}
		else {
			super.writeNow(command.buildFrame(this.headerByte, this.levelByte, this.valueByte));
		}
	}

	public static byte decrement(final byte b) {
		// Wraps at the byte boundary: -128 becomes 127.
		return (byte)(b - 1);
	}

	/**
	 * id must equal the row position in HeartRateFragment. protocolCode is what a selection
	 * reports.
	 */
	public enum RunningType
	{
		ICONSOLE_PLUS_TYPE_BIKE(0, Trainer.EquipmentType.TYPE_BIKE, "iConsole+", MainResources.MainDrawableIds.equipment_bike, 18),
		ICONSOLE_PLUS_TYPE_ELLIPTICAL(1, Trainer.EquipmentType.TYPE_ELLIPTICAL, "iConsole+", MainResources.MainDrawableIds.equipment_elliptical, 19),
		IBIKING_TYPE_BIKE(2, Trainer.EquipmentType.TYPE_BIKE, "iBiking", MainResources.MainDrawableIds.equipment_bike, 20),
		IRUNNING_TYPE_TREADMILL(3, Trainer.EquipmentType.TYPE_TREADMILL, "iRunning", MainResources.MainDrawableIds.equipment_treadmill, 21);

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
