/*
 * Drives an exercise bike over one BLE service by sending framed commands and decoding the replies
 * that arrive as characteristic notifications. After service discovery a connect command is sent.
 * Its reply triggers a max-load request, and that reply stores maxLoad, runs startDevice and
 * schedules a one-second data poll. Each data reply is decoded into one sample for emitSample.
 * Every outgoing command is built with the shared sequenceHigh and sequenceLow bytes, which a
 * special reply can replace before connect is resent. Slope changes become resistance commands
 * clamped to 1..maxLoad, and resume and onDisconnected cancel the poll task.
 */
package unnamed;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class BikeDevice extends PollingBleDevice {
	public static final UUID SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	private static final UUID NOTIFY_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	private static final UUID WRITE_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	private final byte FRAME_START = (byte) 0xF0;
	private final byte POLL_FLAG = (byte) 0x02;
	private final byte RESET_FLAG = (byte) 0x02;
	/**
	 * Outgoing command templates keyed by type; each is sent by calling buildCommand with the
	 * current sequence bytes.
	 */
	private HashMap<Command.CommandType, Command> sendPackets = new HashMap<>();
	/**
	 * Reply templates matched against byte 1 of each notification; their codes are all distinct,
	 * so at most one entry matches a frame.
	 */
	private HashMap<Command.CommandType, Command> responsePackets = new HashMap<>();
	/**
	 * Only ERROR_ID's code is read, as the byte-4 marker of a special reply that carries new
	 * sequence bytes.
	 */
	private HashMap<Command.CommandType, Command> errorPackets = new HashMap<>();
	/**
	 * Single-thread scheduler for the data poll; dataTask keeps its handle so resume and
	 * onDisconnected can cancel it.
	 */
	private ScheduledExecutorService dataScheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture dataTask;
	/**
	 * Seconds taken from System.nanoTime at the last data reply with a non-zero distance; -1 until
	 * then.
	 */
	private long lastMovementTime = -1;
	protected final int minResistance = 1;
	protected final int minSlope = -10;
	protected final int maxResistance = 10;
	protected final int resistanceStep = 5;
	protected float slopeFactor = 0f;
	/**
	 * Stays 5 until a max-load reply overwrites it, and it bounds every resistance set from a
	 * slope.
	 */
	protected int maxLoad = 5;
	/**
	 * Both start as 0x02 from POLL_FLAG and RESET_FLAG, and RESPONSE_SPECIAL can overwrite them.
	 */
	private byte sequenceHigh;
	private byte sequenceLow;

	public BikeDevice(Context context, String address) {
		super(context, address);
		sendPackets.put(Command.CommandType.NULL, new Command(Command.CommandType.NULL, (byte) 0x00, (byte) 0x00));
		sendPackets.put(Command.CommandType.SEND_CONNECT, new Command(Command.CommandType.SEND_CONNECT, (byte) 0xA0, (byte) 0x00));
		sendPackets.put(Command.CommandType.SEND_RESET, new Command(Command.CommandType.SEND_RESET, (byte) 0xA5, (byte) 0x04));
		sendPackets.put(Command.CommandType.SEND_STOP, new Command(Command.CommandType.SEND_STOP, (byte) 0xA5, (byte) 0x03));
		sendPackets.put(Command.CommandType.SEND_START, new Command(Command.CommandType.SEND_START, (byte) 0xA5, (byte) 0x02));
		sendPackets.put(Command.CommandType.SEND_GET_DATA, new Command(Command.CommandType.SEND_GET_DATA, (byte) 0xA2, (byte) 0x00));
		sendPackets.put(Command.CommandType.SEND_GET_MAX_LOAD, new Command(Command.CommandType.SEND_GET_MAX_LOAD, (byte) 0xA1, (byte) 0x00));
		sendPackets.put(Command.CommandType.SEND_SET_RESISTANCE, new Command(Command.CommandType.SEND_SET_RESISTANCE, (byte) 0xA6, (byte) 0x00));
		responsePackets.put(Command.CommandType.RESPONSE_CONNECT, new Command(Command.CommandType.RESPONSE_CONNECT, (byte) 0xB0));
		responsePackets.put(Command.CommandType.RESPONSE_SPECIAL, new Command(Command.CommandType.RESPONSE_SPECIAL, (byte) 0xB7));
		responsePackets.put(Command.CommandType.RESPONSE_GET_DATA, new Command(Command.CommandType.RESPONSE_GET_DATA, (byte) 0xB2));
		responsePackets.put(Command.CommandType.RESPONSE_GET_MAX_LOAD, new Command(Command.CommandType.RESPONSE_GET_MAX_LOAD, (byte) 0xB1));
		responsePackets.put(Command.CommandType.RESPONSE_SET_KEY_COMMAND_RESPONSE, new Command(Command.CommandType.RESPONSE_SET_KEY_COMMAND_RESPONSE, (byte) 0xB5));
		responsePackets.put(Command.CommandType.RESPONSE_SET_RESISTANCE_RESPONSE, new Command(Command.CommandType.RESPONSE_SET_RESISTANCE_RESPONSE, (byte) 0xB6));
		errorPackets.put(Command.CommandType.ERROR_E2, new Command(Command.CommandType.ERROR_E2, (byte) 0x02));
		errorPackets.put(Command.CommandType.ERROR_E5, new Command(Command.CommandType.ERROR_E5, (byte) 0x03));
		errorPackets.put(Command.CommandType.ERROR_ID, new Command(Command.CommandType.ERROR_ID, (byte) 0x04));
		sequenceHigh = POLL_FLAG;
		sequenceLow = RESET_FLAG;
		this.equipmentType = EquipmentType.TYPE_BIKE;
		// Enabling the slope feature is what routes slope values into setFeatureValue below.
		featureEnabled.put(Feature.FEATURE_SLOPE, true);
		active = true;
	}

	@Override
	public final void onServicesDiscovered(List<BluetoothGattService> services) {
		gatt.selectService(SERVICE_UUID);
		gatt.selectReadCharacteristic(WRITE_UUID);
		gatt.selectWriteCharacteristic(NOTIFY_UUID);
		// Connect is the first handshake step; the next command goes out only when its reply
		// arrives.
		gatt.writeData(sendPackets.get(Command.CommandType.SEND_CONNECT).buildCommand(sequenceHigh, sequenceLow));
	}

	@Override
	public final void resume() {
		// STOP is written and the poll cancelled first; the base resume then runs 500 ms later on
		// a Handler bound to the calling thread's looper.
		gatt.writeData(sendPackets.get(Command.CommandType.SEND_STOP).buildCommand(sequenceHigh, sequenceLow));
		if (dataTask != null) dataTask.cancel(true);
		// Stop the base device after a short delay.
		new Handler().postDelayed(() -> {
			BikeDevice.super.resume();
		}, 500);
	}

	@Override
	public final void onCharacteristicChanged(UUID serviceUuid, byte[] characteristic) {
		// Frames shorter than four bytes are dropped, and each case below also checks the extra
		// length it reads.
		if (characteristic.length >= 4) {
			for (Command command : responsePackets.values()) {
				if (command.responseCode == characteristic[1]) {
					switch (command.type) {
						case RESPONSE_CONNECT: {
							super.unpause();
							// Setting connectionLost is what lets the scheduled poll send data
							// requests.
							connectionLost = true;
							gatt.writeData(sendPackets.get(Command.CommandType.SEND_GET_MAX_LOAD).buildCommand(sequenceHigh, sequenceLow)); // The response starts the device.
							break;
						}
						case RESPONSE_GET_MAX_LOAD: {
							if (characteristic.length < 5)
								break;
							maxLoad = (byte) (characteristic[4] - 0x01); // Store the max resistance value.
							startDevice(); // Start running the bike.
							// Polls GET_DATA every second, starting at once; each tick rechecks
							// gatt and connectionLost.
							dataTask = dataScheduler.scheduleAtFixedRate(() -> {
								if (gatt != null && connectionLost)
									gatt.writeData(sendPackets.get(Command.CommandType.SEND_GET_DATA).buildCommand(sequenceHigh, sequenceLow));
							}, 0, 1, TimeUnit.SECONDS);
							break;
						}
						case RESPONSE_GET_DATA: {
							// Indexes up to 17 are read, so shorter frames are ignored.
							if (characteristic.length < 18)
								break;
							// Whole seconds from System.nanoTime, which has an arbitrary origin;
							// the value is only compared with lastMovementTime.
							long currentUnixTime = System.nanoTime() / 1000000000L;

							// Every value byte is sent with an offset of one.
							int speed1 = (byte) (characteristic[6] - 0x01) & 0xff;
							// Subtracting one and masking keeps each value in 0..255, so raw 0x0B
							// gives 10 and raw 0x00 wraps to 255.
							int speed2 = (byte) (characteristic[7] - 0x01) & 0xff;
							int cadence1 = (byte) (characteristic[8] - 0x01) & 0xff;
							int cadence2 = (byte) (characteristic[9] - 0x01) & 0xff;
							int watts1 = (byte) (characteristic[10] - 0x01) & 0xff;
							int watts2 = (byte) (characteristic[11] - 0x01) & 0xff;
							int resistance3 = (byte) (characteristic[14] - 0x01) & 0xff;
							int resistance4 = (byte) (characteristic[15] - 0x01) & 0xff;
							int heartRate1 = (byte) (characteristic[12] - 0x01) & 0xff;
							int heartRate2 = (byte) (characteristic[13] - 0x01) & 0xff;
							int distance1 = (byte) (characteristic[16] - 0x01) & 0xff;
							int distance2 = (byte) (characteristic[17] - 0x01) & 0xff;

							float speed = (10 * speed1 + speed2 / 10f); // speed1 holds tens, speed2 tenths.
							// Cadence, resistance and heart rate are built from two-digit groups,
							// so 1 and 5 give 105.
							int cadence = cadence2 + cadence1 * 100;
							// With watts1 2 and watts2 5 this gives 20.5 * 1000 = 20500, truncated
							// to int when emitted.
							float power = (10 * watts1 + watts2 / 10f) * 1000; // watts1 holds tens, watts2 tenths.
							int resistance = resistance3 * 100 + resistance4;
							int heartRate = heartRate2 + heartRate1 * 100;
							// With distance1 3 and distance2 4 this gives 30.4, which is cast to
							// short when emitted.
							float distance = 10 * distance1 + distance2 / 10f;

							idle = false;
							if (distance != 0) {
								lastMovementTime = currentUnixTime; // Remember when a non-zero distance was last reported.
							} else if (currentUnixTime >= lastMovementTime) {
								if (equipmentType != EquipmentType.TYPE_TREADMILL) {
									idle = true;
								}
							}

							// The first sample with non-zero cadence fires the auto-start once,
							// and sessionStarted blocks any repeat.
							if (cadence > 0 && !sessionStarted) {
								super.notifyAutoStart();
								sessionStarted = true;
							}

							super.emitSample((short) heartRate, (int) power, -1, resistance, cadence, speed, (short) distance); // Send sample.
							break;
						}
						case RESPONSE_SPECIAL: {
							// When byte 4 equals ERROR_ID's code (0x04), bytes 2 and 3 become the
							// new sequence bytes and connect is resent with them, restarting the
							// handshake. Every later command carries these bytes.
							if (characteristic.length >= 5 && characteristic[4] == errorPackets.get(Command.CommandType.ERROR_ID).responseCode) {
								sequenceHigh = characteristic[2];
								sequenceLow = characteristic[3];
								gatt.writeData(sendPackets.get(Command.CommandType.SEND_CONNECT).buildCommand(sequenceHigh, sequenceLow));
							}
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public final void startDevice() {
		// After the base start, reset and then start are written in that order, then resistance is
		// set to resistanceStep, which goes out as 6.
		super.startDevice();
		gatt.writeData(sendPackets.get(Command.CommandType.SEND_RESET).buildCommand(sequenceHigh, sequenceLow));
		gatt.writeData(sendPackets.get(Command.CommandType.SEND_START).buildCommand(sequenceHigh, sequenceLow));
		setResistance(resistanceStep);
	}

	@Override
	public final void onDisconnected() {
		// Cancelling before the base handling stops the poll from writing after the link is gone.
		if (dataTask != null) dataTask.cancel(true);
		super.onDisconnected();
	}

	@Override
	public final void setFeatureValue(Feature feature, float value) {
		super.setFeatureValue(feature, value);
		// Runs only when the base call leaves slope different from previousSlope.
		if (feature == Feature.FEATURE_SLOPE && previousSlope != slope) {
			// A negative slope sets the factor to 0, so resistance stays at 5. A positive slope
			// uses (maxLoad - 5) / 10 in integer arithmetic, so maxLoad 24 gives 1. A zero slope
			// keeps the previous factor.
			if (slope < 0) {
				slopeFactor = 0;
				if (slopeFactor < 0)
					slopeFactor *= -1;
			} else if (slope > 0) {
				slopeFactor = (maxLoad - resistanceStep) / 10; // 10 slope steps
			}
			// With factor 1 and slope 8 this is 5 + 8 = 13. Results are clamped to 1..maxLoad, so
			// slope 30 with maxLoad 24 sends 24.
			int newSlope = (int) (resistanceStep + (slope * slopeFactor));
			if (newSlope <= 0)
				newSlope = 1;
			else if (newSlope > maxLoad)
				newSlope = maxLoad;
			setResistance(newSlope);
		}
	}

	private void setResistance(int resistance) {
		// A new command carries the level plus the offset of one, so 13 goes out as 14.
		Command resistanceCommand = new Command(Command.CommandType.SEND_SET_RESISTANCE, (byte) 0xA6, (byte) (resistance + 1));
		gatt.writeData(resistanceCommand.buildCommand(sequenceHigh, sequenceLow));
	}
}
