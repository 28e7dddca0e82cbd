/*
 * Reads an indoor bike over BLE. It parses measurement notifications, whose flags word decides
 * which fields are present, into speed, cadence, power and heart rate. A one-second task, started
 * at service discovery, publishes these values as a sample and adds up distance from speed.
 * Control writes start with 0x0, and responses headed by 0x80 drive a start sequence that falls
 * back to a stop-type command and retries. Slope, power, resistance and reset changes are written
 * to the control characteristic as slope or resistance commands.
 */
package unnamed;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SpeedCadenceBike extends PollingBleDevice {
	protected final UUID SERVICE_UUID = UUID.fromString("");
	protected final UUID MEASUREMENT_UUID = UUID.fromString("");
	protected final UUID CONTROL_UUID = UUID.fromString("");

	private float speed;
	/**
	 * Current power in watts
	 */
	private int currentPower;
	/**
	 * Current cadence in RPM
	 */
	private int cadence;
	/**
	 * Current heart rate in bpm
	 */
	private int heartRate;

	/**
	 * First byte of outgoing control commands; STATE_STOPPED, CMD_START and CMD_STOP_TYPE are also
	 * matched against byte 1 of control responses.
	 */
	private final byte STATE_STOPPED = 0x0;
	private final byte CMD_START = 0x7;
	private final byte CMD_STOP_TYPE = 0x8;
	private final byte CMD_SET_SLOPE = 0x11;
	private final byte CMD_SET_RESISTANCE = 0x5;
	private final byte STATE_READY = 0x1;
	private final byte STATE_RUNNING = 0x2;

	/**
	 * Only control responses whose first byte equals this are acted on.
	 */
	private final byte HEADER_BYTE = (byte) 0x80;
	private final byte RESULT_OK = 0x0;
	private final byte RESULT_ONE = 0x1;
	private final byte RESULT_TWO = 0x2;
	private final byte RESULT_THREE = 0x3;
	private final byte RESULT_FOUR = 0x4;
	private final byte RESULT_FIVE = 0x5;

	public SpeedCadenceBike(Context context, String deviceId) {
		super(context, deviceId);

		equipmentType = EquipmentType.TYPE_BIKE;

		featureEnabled.put(Feature.FEATURE_SLOPE, true);

		active = true;
	}

	@Override
	public final void startDevice() {
		super.startDevice();
		// Distance restarts from zero at each start, then grows in publishData.
		distance = 0;
	}

	@Override
	public final void onUpdate() {
		// Publishing stops here and is scheduled again only by the next onServicesDiscovered.
		if (publishTask != null) {
			publishTask.cancel(true);
			publishTask = null;
		}

		super.onUpdate();
	}

	/**
	 * Grows by speed / 3.6 per one-second tick, so a speed of 18 adds 5 each tick.
	 */
	private float distance;

	public final void publishData() {
		long timeNow = System.nanoTime() / 1000000000;
		idle = false;
		// Zero power marks idle on any tick not earlier than the last powered tick; only
		// treadmills are exempt.
		if (currentPower > 0) {
			lastPowerTime = timeNow;
		}
		else {
			if ((timeNow >= lastPowerTime) && (equipmentType != EquipmentType.TYPE_TREADMILL))
				idle = true;
		}

		// Integration assumes a one-second tick, which matches the task period.
		if (speed > 0)
			distance += speed / 3.6f;

		new StringBuilder("distance:").append(distance).append(" cadence: ").append(cadence).append(" speed:").append(speed)
				.append(" power:").append(currentPower);

		short sessionTime = -1;
		float sessionDistance = -1;
		int pulse = heartRate;
		int cadence = this.cadence;
		float speed = this.speed;
		// Truncated to whole units for the sample.
		int distance = (int) this.distance;
		int power = currentPower;

		super.emitSample(sessionTime, distance, sessionDistance, pulse, cadence, speed, (short) power);
	}

	private ScheduledFuture publishTask;
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	@Override
	public final void onServicesDiscovered(List<BluetoothGattService> services) {
		super.onServicesDiscovered(services);
		// Publishing starts immediately and runs before any measurement arrives, so early samples
		// carry zeros.
		publishTask = scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				publishData();
			}
		}, 0, 1, TimeUnit.SECONDS);

		gatt.selectService(SERVICE_UUID);
		gatt.selectWriteCharacteristic(CONTROL_UUID);
		// The response to this 0x0 write, with byte 1 equal to STATE_STOPPED, starts the control
		// sequence below.
		gatt.writeData(new byte[] { 0x0 });
	}

	/**
	 * Set when a start write fails or start is rejected. A successful stop-type response then
	 * clears it and resends start.
	 */
	private boolean waitingForAck;

	@Override
	public final void onCharacteristicChanged(UUID uuid, byte[] data) {
		super.onCharacteristicChanged(uuid, data);

		if (MEASUREMENT_UUID.equals(uuid)) {
			if (data.length < 2)
				return;

			// Big-endian from the first two bytes; pos starts at 1 so each field is read just past
			// the bytes already consumed.
			int flags = data[0] * 256 + data[1];

			int pos = 1;

			// Bit 0x100 clear means speed is present.
			if ((flags & 0x100) == 0) {
				if (data.length <= pos + 2)
					return;

				new StringBuilder("SPEED ").append(Integer.toHexString(data[pos + 2] & 0xFF)).append(" - ")
						.append(Integer.toHexString(data[pos + 1] & 0xFF));

				// Little-endian hundredths: 0xC4 and 0x09 give 2500, so 25.0.
				speed = ((data[pos + 2] & 0xFF) * 256 + (data[pos + 1] & 0xFF)) * (1f / 100f);
				pos += 2;
			}

			if ((flags & 0x200) == 512) {
				pos += 2;

			}

			// Cadence is little-endian in half units, read after any field skipped by bit 0x200:
			// 0xB4 and 0x00 give 180, so 90.
			if ((flags & 0x400) == 1024) {
				pos += 2;
				if (data.length <= pos)
					return;
				new StringBuilder("CADENCE ").append(Integer.toHexString(data[pos] & 0xFF)).append(" - ")
						.append(Integer.toHexString(data[pos - 1] & 0xFF));
				cadence = (int) (((data[pos] & 0xFF) * 256 + (data[pos - 1] & 0xFF)) * (1 / 2.0));
			}

			// These flags only move pos past fields that are not read, so later fields stay
			// aligned.
			if ((flags & 0x800) == 2048) {
				pos += 2;
			}

			if ((flags & 0x1000) == 4096) {
				pos += 3;
			}

			if ((flags & 0x2000) == 8192) {
				pos += 2;
			}

			// Power is unsigned little-endian, read after all earlier fields; a short packet
			// returns with the values parsed so far kept.
			if ((flags & 0x4000) == 16384) {
				pos += 2;
				if (data.length <= pos)
					return;
				currentPower = (data[pos] & 0xFF) * 256 + (data[pos - 1] & 0xFF);
			}

			if ((flags & 0x8000) == 32768) {
				pos += 2;
			}

			// Bit 1 skips five bytes; bit 2 then gives heart rate as one unsigned byte.
			if ((flags & 1) == 1) {
				pos += 5;
			}

			if ((flags & 2) == 2) {
				pos += 1;
				if (data.length <= pos)
					return;
				heartRate = data[pos] & 0xFF;
			}
		}
		else if (CONTROL_UUID.equals(uuid)) {
			// A third byte of 1 counts as success (0); any other value is failure (1).
			byte result = -1;

			if (data.length < 3)
				return;

			switch (data[2]) {
			case 1:
				result = 0;
				break;
			default:
				result = 1;
			}

			if (data[0] == HEADER_BYTE) {
				if (data[1] == STATE_STOPPED) {
					// On success start is sent; if that write fails, waitingForAck is set and
					// stop-type is sent so its acknowledgement can resend start.
					if (result == 0) {
						if (!gatt.writeData(new byte[] { CMD_START })) {
							waitingForAck = true;
							gatt.writeData(new byte[] { CMD_STOP_TYPE });
						}
					}
					else {
						// On failure the initial 0x0 write is repeated, restarting the sequence.
						gatt.selectWriteCharacteristic(CONTROL_UUID);
						gatt.writeData(new byte[] { 0x0 });
					}
				}
				else if (data[1] == CMD_START) {
					if (result == 0) {
						// Once start is accepted, slope 5 is applied.
						sendSlope(5f);
					}
					else {
						waitingForAck = true;
						gatt.selectWriteCharacteristic(CONTROL_UUID);
						if (!gatt.writeData(new byte[] {})) {
							gatt.writeData(new byte[] {});
						}
					}
				}
				else if (data[1] == CMD_STOP_TYPE) {
					// A stop-type success resends start only if an earlier failure set
					// waitingForAck.
					if ((result == RESULT_OK)) {
						if (waitingForAck) {
							waitingForAck = false;
							gatt.selectWriteCharacteristic(CONTROL_UUID);
							gatt.writeData(new byte[] { CMD_START });
						}
					}
				}
			}
		}
	}

	@Override
	public final void setFeatureValue(Feature feature, float value) {
		super.setFeatureValue(feature, value);

		if ((feature == Feature.FEATURE_SLOPE) && (slope != previousSlope))
			sendSlope(slope);
	}

	private void sendSlope(float slope) {
		// Slope in hundredths as a 16-bit two's-complement little-endian value: 5 gives 500, so
		// bytes 244 and 1.
		int intens = (int) (slope * 100);

		// Negative values wrap into 16 bits: -1.5 gives -150 + 65536 = 65386, so bytes 106 and
		// 255.
		if (slope < 0)
			intens += 0x10000;
		int part2 = intens % 256;
		int part1 = (intens - part2) / 256;

		gatt.selectWriteCharacteristic(CONTROL_UUID);
		// The last two bytes are minPower * 10000 and maxPower * 100, each cast to a byte.
		gatt.writeData(new byte[] { CMD_SET_SLOPE, 0x0, 0x0, (byte) part2, (byte) part1, (byte) (this.minPower *  10000), (byte) (this.maxPower * 100) });
	}

	@Override
	public final void onPowerChanged(float powerValue){
		super.onPowerChanged(powerValue);
		// The power target becomes a slope through estimateSpeed(power, 1, 16) and is sent only
		// when it differs from previousSlope.
		float slope = this.estimateSpeed(powerValue, 1, 16);
		
		if (slope != this.previousSlope)
			sendSlope(slope);
	}
	
	@Override
	public final void onSlopeChanged(float slope) {
		super.onSlopeChanged(slope);
		// Truncates to an int and sends it low byte first: 300 gives 44 and 1.
		int resistanceLevel = (int) slope;
		
		int part2 = resistanceLevel % 256;
		int part1 = (resistanceLevel - part2) / 256;

		gatt.selectWriteCharacteristic(CONTROL_UUID);
		gatt.writeData(new byte[] { CMD_SET_RESISTANCE, (byte) part2, (byte) part1 });
	}

	private long lastPowerTime = -1;

	@Override
	public final void onReset() {
		super.onReset();
		
		// After a reset, slope 5 is sent only in BRAKE mode.
		if (this.brakeMode == BrakeMode.BRAKE)
			sendSlope(5f);
	}
}
