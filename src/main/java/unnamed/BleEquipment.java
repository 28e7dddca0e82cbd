/*
 * Drives a BLE fitness machine that speaks a framed command protocol over one notify and one
 * control characteristic. Service discovery sends a firmware query, and each 7-byte reply sends
 * the next frame. A firmware reply with sub-code -62 sends a reset, the reset reply sends the
 * equipment type, that reply sends a torque frame, and the torque reply starts the motor and a
 * one-second poll. Firmware-code replies fill the speed, watts, cadence, heart-rate and distance
 * fields, which the poll task reads to queue new requests and emit a sample. Slope, power and
 * level changes are clamped into 5..40 and sent as torque frames.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.SerialFrame.FrameCommand;

public class BleEquipment extends PollingBleDevice {
	public static final UUID SERVICE_UUID = UUID.fromString("");
	private static final UUID CONTROL_UUID = UUID.fromString("");
	private static final UUID NOTIFY_UUID = UUID.fromString("");

	/**
	 * Encoded frames looked up by getCommandBytes; SET_TORQUE and SET_EQUIPMENT_TYPE are not
	 * registered here, so those frames are built at the point of sending.
	 */
	protected HashMap<FrameCommand, SerialFrame> commands = new HashMap<FrameCommand, SerialFrame>();

	/**
	 * Filled from a firmware reply with sub-code -126: whole units in data[2] and hundredths in
	 * data[3], so 12 and 50 give 12.5.
	 */
	float speed;
	/**
	 * Current power in watts
	 */
	int watts;
	/**
	 * Cadence in RPM
	 */
	int cadence;
	/**
	 * Heart rate in bpm
	 */
	int heartRate;
	/**
	 * Filled from sub-code -123 as data[2] * 1000 + data[3] * 10, so bytes 3 and 25 give 3250.
	 */
	int distance;

	private final byte CODE_NULL = 0;

	/**
	 * First byte of a 7-byte notification is matched against these codes in
	 * onCharacteristicChanged, and the same codes head the outgoing frames.
	 */
	private final byte CODE_FIRMWARE = -95;
	private final byte CODE_RESET = -30;
	private final byte CODE_EQUIPMENT_TYPE = -44;
	private final byte CODE_TORQUE = -45;
	private final byte CODE_START = -31;
	private final byte CODE_PAUSE = -32;
	private final byte CODE_RPM = -86;
	private final byte CODE_RESISTANCE_MODE = -1;
	private final byte CODE_DISTANCE_MODE = -18;

	/**
	 * Read when the reset reply arrives, so a value set in a subclass constructor after super()
	 * still ends up in the equipment-type frame.
	 */
	protected byte equipmentCode;
	
	protected final byte MODE_IDLE = 0x0;
	protected final byte MODE_RUNNING = 0x1;
	protected final byte MODE_PAUSED = 0x2;

	/**
	 * Bounds for the level byte sent in torque frames; every path that sends a level clamps into
	 * this range.
	 */
	private final int MIN_SLOPE = 5;
	private final int MAX_SLOPE = 40;

	/**
	 * At most one poll runs: a torque reply cancels the old task before scheduling a new one, and
	 * resume cancels it until the next torque reply.
	 */
	private ScheduledFuture pollTask;
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	/**
	 * Every registered frame has empty arguments.
	 */
	public BleEquipment(Context context, String deviceId) {
		super(context, deviceId);

		putCommand(FrameCommand.NULL, CODE_NULL, new byte[] {});
		putCommand(FrameCommand.GET_FIRMWARE_VERSION, CODE_FIRMWARE, new byte[] {});
		putCommand(FrameCommand.RESET_ALL_COUNTERS, CODE_RESET, new byte[] {});
		putCommand(FrameCommand.SET_MOTOR_START, CODE_START, new byte[] {});
		putCommand(FrameCommand.SET_MOTOR_PAUSE, CODE_PAUSE, new byte[] {});
		putCommand(FrameCommand.GET_VARIABLE_RPM, CODE_FIRMWARE, new byte[] {});
		putCommand(FrameCommand.GET_VARIABLE_SPEED, CODE_FIRMWARE, new byte[] {});
		putCommand(FrameCommand.GET_VARIABLE_RESISTANCE, CODE_FIRMWARE, new byte[] {});
		putCommand(FrameCommand.GET_VARIABLE_DISTANCE, CODE_FIRMWARE, new byte[] {});
		putCommand(FrameCommand.GET_VARIABLE_PULSE, CODE_FIRMWARE, new byte[] {});

		new StringBuilder("EquipmentBLEEndex has ").append(commands.size());
	}

	/**
	 * Sends a torque frame only when the slope actually changed. Level is estimateCadence(slope,
	 * 5, 40) + level, clamped: an estimate of 38 with level 4 gives 42, which is sent as 40.
	 */
	@Override
	public final void setFeatureValue(Feature feature, float value) {
		super.setFeatureValue(feature, value);

		if ((feature == Feature.FEATURE_SLOPE) && (slope != previousSlope)) {
			power = estimateCadence(slope, MIN_SLOPE, MAX_SLOPE) + level;

			if (power < MIN_SLOPE)
				power = MIN_SLOPE;

			if (power > MAX_SLOPE)
				power = MAX_SLOPE;

			byte intens = (byte) power;

			new StringBuilder("Sending slope ").append(slope).append(" as level ").append(power).append(" (").append(intens)
					.append(") offset ").append(level);
			// The level byte goes second in the four argument bytes {0, level, 0, 1}.
			SerialFrame slopePacket = new SerialFrame(FrameCommand.SET_TORQUE, CODE_TORQUE, new byte[] { 0x0, intens, 0x0, 0x1 });
			gatt.writeData(slopePacket.encode());
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void resume() {
		super.resume();

		// Stopping the poll here means samples resume only after the device answers a torque frame
		// again.
		if (pollTask != null) {
			pollTask.cancel(true);
			pollTask = null;
		}
	}

	@Override
	public final void onServicesDiscovered(List<BluetoothGattService> services) {
		// Characteristics are chosen before the firmware query, whose reply starts the handshake
		// chain in onCharacteristicChanged.
		gatt.selectService(SERVICE_UUID);
		gatt.selectReadCharacteristic(NOTIFY_UUID);
		gatt.selectWriteCharacteristic(CONTROL_UUID);

		gatt.writeData(getCommandBytes(FrameCommand.GET_FIRMWARE_VERSION));
	}

	@Override
	public final void onConnected(BluetoothDevice device) {
		super.onConnected(device);
	}

	@Override
	public final void onCharacteristicChanged(UUID uuid, byte[] data) {
		// Notifications of any other length, from any characteristic, are ignored.
		if (data.length == 7) {
			switch (data[0]) {
			// The torque reply both starts the motor and restarts polling, so each later torque
			// reply replaces the running poll.
			case CODE_TORQUE:
				gatt.writeData(getCommandBytes(FrameCommand.SET_MOTOR_START));

				if (pollTask != null) {
					pollTask.cancel(true);
					pollTask = null;
				}

				// Runs at once and then every second on the single scheduler thread, so runs never
				// overlap.
				pollTask = scheduler.scheduleAtFixedRate(new Runnable() {
					public void run() {
						List<byte[]> cmds = new ArrayList<byte[]>();

						cmds.add(getCommandBytes(FrameCommand.GET_VARIABLE_RPM));
						cmds.add(getCommandBytes(FrameCommand.GET_VARIABLE_RESISTANCE));
						cmds.add(getCommandBytes(FrameCommand.GET_VARIABLE_DISTANCE));
						cmds.add(getCommandBytes(FrameCommand.GET_VARIABLE_PULSE));

						// Speed is requested only from non-bike types.
						if (equipmentType != EquipmentType.TYPE_BIKE)
							cmds.add(getCommandBytes(FrameCommand.GET_VARIABLE_SPEED));
						gatt.queueWrites(cmds);

						// Whole seconds from the monotonic clock, comparable with lastWattsTime.
						long timeNow = System.nanoTime() / 1000000000;

						int pwr = watts;
						// -1 session time and distance are passed through to emitSample unchanged.
						short sessionTime = -1;
						float sessionDistance = -1;
						int pulse = heartRate;
						int cadence = BleEquipment.this.cadence;
						float speed = BleEquipment.this.speed;
						int distance = BleEquipment.this.distance;
						int power = watts;

						// Calls notifyAutoStart once per session on the first positive-watt
						// sample; startDevice clears sessionStarted to allow it again.
						if (power > 0 && !sessionStarted) {
							notifyAutoStart();
							sessionStarted = true;
						}

						// Auto pause
						idle = false;
						// lastWattsTime is always set at an earlier tick, so a single zero-watt
						// tick marks idle, except on treadmills and ellipticals.
						if (power > 0) {
							lastWattsTime = timeNow;
						}
						else {
							new StringBuilder("NO WATTS ").append(timeNow).append(" ").append(lastWattsTime);
							if ((timeNow >= lastWattsTime) && (equipmentType != EquipmentType.TYPE_TREADMILL) && (equipmentType != EquipmentType.TYPE_ELLIPTICAL))
								idle = true;
						}

						new StringBuilder("data is dist:").append(distance).append(" | pulse:").append(pulse).append("").append(cadence)
								.append(" | speed:").append(speed).append(" | watt:").append(pwr);
						// Watts are cast to short for the sample.
						emitSample(sessionTime, distance, sessionDistance, pulse, cadence, speed, (short) pwr);
					}
				}, 0, 1, TimeUnit.SECONDS);
				break;
			// The equipment-type reply sends a torque frame with no arguments; its reply then
			// starts the motor.
			case CODE_EQUIPMENT_TYPE:
				SerialFrame slopePacket = new SerialFrame(FrameCommand.SET_TORQUE, CODE_TORQUE, new byte[] {});
				gatt.writeData(slopePacket.encode());
				break;
			// The reset reply sends equipmentCode followed by three zero bytes.
			case CODE_RESET:
				SerialFrame resetPacket = new SerialFrame(FrameCommand.SET_EQUIPMENT_TYPE, CODE_EQUIPMENT_TYPE, new byte[] { equipmentCode, 0x0, 0x0, 0x0 });
				gatt.writeData(resetPacket.encode());
				break;
			case CODE_FIRMWARE:
				// The second byte tells which variable the reply carries; unknown sub-codes are
				// ignored.
				switch (data[1]) {
				case -62:
					// RESET
					gatt.writeData(getCommandBytes(FrameCommand.RESET_ALL_COUNTERS));
					break;
				case -118:
					// Unsigned 16-bit big-endian: 0x01 and 0x2C give 300.
					cadence = (data[2] & 0xFF) * 256 + (data[3] & 0xFF);
					break;
				case -122:
					heartRate = data[2] & 0xFF;
					break;
				case -124:
					watts = (data[2] & 0xFF) * 256 + (data[3] & 0xFF);
					break;
				case -123:
					distance = data[2] * 1000 + data[3] * 10;
					break;
				case -126:
					speed = (data[2] & 0xFF) + ((data[3] & 0xFF) / 100.0F);
					break;
				}
				break;
			}
		}
	}

	@Override
	public final void startDevice() {
		super.startDevice();
		// Cleared after the super call so the first positive-watt sample of the new session calls
		// notifyAutoStart again.
		sessionStarted = false;
	}

	@Override
	public final void stopDevice() {
		super.stopDevice();
		// Keeps the last polled distance at stop.
		lastDistance = distance;
	}

	private void putCommand(FrameCommand command, byte cmd, byte[] args) {
		commands.put(command, new SerialFrame(command, cmd, args));
	}

	/**
	 * Encodes the stored frame on every call; a command not registered in the constructor yields
	 * null.
	 */
	private byte[] getCommandBytes(FrameCommand command) {
		if (commands.containsKey(command))
			return commands.get(command).encode();

		return null;
	}

	private int lastDistance = 0;

	@Override
	public final void onPowerChanged(float powerValue) {
		// Clamps to 5..40 and then truncates: 3.7 is sent as 5 and 22.9 as 22.
		power = Math.max(MIN_SLOPE, powerValue);
		power = Math.min(MAX_SLOPE, power);
		byte intens = (byte) power;
		new StringBuilder("Sending slope ").append(slope).append(" as level ").append(power).append(" (").append(intens)
				.append(")");

		SerialFrame slopePacket = new SerialFrame(FrameCommand.SET_TORQUE, CODE_TORQUE, new byte[] { 0x0, intens, 0x0, 0x1 });
		gatt.writeData(slopePacket.encode());
	}

	@Override
	public final void incrementLevel() {
		// target is the level that one step up would give. The super call runs only while that
		// stays at or below 40, and a target under 5 forces level to 5 before stepping.
		int cur = estimateCadence(slope, MIN_SLOPE, MAX_SLOPE);
		new StringBuilder("increase target=").append(cur).append(" min=").append(MIN_SLOPE).append(" max=").append(MAX_SLOPE)
				.append(" offset=").append(level);

		float target = cur + level + 1.0F;

		if (target <= MAX_SLOPE)
			super.incrementLevel();

		if (target < MIN_SLOPE) {
			level = MIN_SLOPE;
			super.incrementLevel();
		}

		// Sends cur plus whatever level holds after those calls, and onPowerChanged clamps it
		// again.
		onPowerChanged((int) (cur + level));
	}

	@Override
	public final void decrementLevel() {
		int cur = estimateCadence(slope, MIN_SLOPE, MAX_SLOPE);
		new StringBuilder("decrease target=").append(cur).append(" min=").append(MIN_SLOPE).append(" max=").append(MAX_SLOPE)
				.append(" offset=").append(level);

		// The mirror of incrementLevel. With cur 30 and level 15, the target is 44: the first
		// super call runs, then level becomes 10 and steps down once more.
		float target = cur + level - 1.0F;

		if (target >= MIN_SLOPE)
			super.decrementLevel();

		if (target > MAX_SLOPE) {
			level = MAX_SLOPE - cur;
			super.decrementLevel();
		}

		onPowerChanged((int) (cur + level));
	}

	/**
	 * Seconds of the last positive-watt sample, or -1 before any.
	 */
	long lastWattsTime = -1;
}
