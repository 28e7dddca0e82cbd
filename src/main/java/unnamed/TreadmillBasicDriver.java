/*
 * Drives a treadmill console that accepts slope changes. The constructor fills the command and
 * reply tables and presets a nonzero machine id, the sequence byte and the starting front, rear
 * and slope levels. onDataReceived matches data[1] against the reply table. Because of the preset
 * id, a connect reply normally leads straight to a long queued setup burst that ends with the
 * resistance command. Every third reset reply rebuilds and resends the resistance command from the
 * default levels. Get-data replies build a ResponseData, add to a locally summed distance, copy
 * back the front and rear levels and feed updateFromSpeed. setFeatureValue changes slope only
 * after startDevice has set dataStarted.
 */
package unnamed;

import java.util.Iterator;

import unnamed.ByteParser.RunningType;
import unnamed.ConsoleCommand.CommandId;
import unnamed.Trainer.EquipmentType;
import unnamed.Trainer.Feature;

public final class TreadmillBasicDriver extends TrainerBase {

	private boolean routeSequencePending; // set once connected
	/**
	 * Cleared by stopDevice; this sum, not the console's own distance field, is passed to
	 * updateFromSpeed.
	 */
	private float distance; // accumulates speed-derived distance
	/**
	 * Wraps back to 0 when it reaches 3, so the reset handling repeats on every third reply.
	 */
	private int resetCount; // counts RESET responses; triggers slope init on 3rd
	private int slopeLevel; // internal 0-based slope level
	private int frontLevel; // 0-based front resistance level, updated from GetData
	private int rearLevel; // 0-based rear resistance level, updated from GetData

	public TreadmillBasicDriver(String deviceName) {
		super(deviceName);

		// --- SW→iROUTE ---------------------------------------------------
		commandMap.put(CommandId.NULL, new ConsoleCommand(CommandId.NULL, (byte) 0x00, (byte) 0x00)); // NULL
		commandMap.put(CommandId.SEND_CONNECT, new ConsoleCommand(CommandId.SEND_CONNECT, (byte) 0xA0, (byte) 0x00));
		commandMap.put(CommandId.SEND_RESET, new ConsoleCommand(CommandId.SEND_RESET, (byte) 0xA5, (byte) 0x04));
		commandMap.put(CommandId.SEND_GET_MAX_LOAD, new ConsoleCommand(CommandId.SEND_GET_MAX_LOAD, (byte) 0xA1, (byte) 0x00));
		commandMap.put(CommandId.SEND_SPORT_MODE, new ConsoleCommand(CommandId.SEND_SPORT_MODE, (byte) 0xA3, (byte) 0x04));
		commandMap.put(CommandId.SEND_IROUTE_INFO, new ConsoleCommand(CommandId.SEND_IROUTE_INFO, (byte) 0xAC, new byte[]{}));
		// Eleven payload bytes; in the resistance payload built later, positions 7, 8 and 9 carry
		// front, rear and slope as level plus one.
		commandMap.put(CommandId.SEND_SPORT_SET_DATA, new ConsoleCommand(CommandId.SEND_SPORT_SET_DATA, (byte) 0xA4, new byte[]{0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x02, 0x02, 0x01, 0x01}));
		commandMap.put(CommandId.SEND_LOADING_STATUS, new ConsoleCommand(CommandId.SEND_LOADING_STATUS, (byte) 0xAF, (byte) 0x02));
		commandMap.put(CommandId.SEND_GET_DATA, new ConsoleCommand(CommandId.SEND_GET_DATA, (byte) 0xA2, (byte) 0x00));
		commandMap.put(CommandId.SEND_START, new ConsoleCommand(CommandId.SEND_START, (byte) 0xA5, (byte) 0x02));
		// Initial resistance payload: every byte is 1, which puts front, rear and slope all at
		// level 0 until the payload is rebuilt.
		commandMap.put(CommandId.SEND_SET_RESISTANCE, new ConsoleCommand(CommandId.SEND_SET_RESISTANCE, (byte) 0xA4, new byte[]{0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01}));
		// --- iROUTE→SW ---------------------------------------------------
		responseMap.put(CommandId.RESPONSE_CONNECT, new ConsoleCommand(CommandId.RESPONSE_CONNECT, (byte) 0xB0));
		responseMap.put(CommandId.RESPONSE_RESET, new ConsoleCommand(CommandId.RESPONSE_RESET, (byte) 0xB5));
		responseMap.put(CommandId.RESPONSE_GET_MAX_LOAD, new ConsoleCommand(CommandId.RESPONSE_GET_MAX_LOAD, (byte) 0xB1));
		responseMap.put(CommandId.RESPONSE_LOADING_STATUS, new ConsoleCommand(CommandId.RESPONSE_LOADING_STATUS, (byte) 0xBF));
		responseMap.put(CommandId.RESPONSE_GET_DATA, new ConsoleCommand(CommandId.RESPONSE_GET_DATA, (byte) 0xB2));
		commandMap.put(CommandId.DKN_RESPONSE_CONNECT, new ConsoleCommand(CommandId.DKN_RESPONSE_CONNECT, (byte) 0x30)); // DKN_RESPONSE_CONNECT

		equipmentType = EquipmentType.TYPE_TREADMILL;
		featureEnabled.put(Feature.FEATURE_SLOPE, true);
		featureEnabled.put(Feature.FEATURE_SPEED, true);
		// This driver starts with started false.
		started = false;

		// preset machine id and sequence
		commandSender.machineIdHigh = 0x04;
		commandSender.machineIdLow  = 0x01;
		commandSender.sequence      = (byte) 0xF0;

		slopeLevel = 0;
		frontLevel = 0; // will be updated from first GetData response
		rearLevel  = 5; // default rear level until first GetData response
	}

	@Override
	public final void setFeatureValue(Feature feature, float value) {
		// Calls before startDevice are ignored, as are features other than slope and unchanged
		// levels; the value is clamped at 0 and truncated, so 3.9 becomes level 3 and wire byte 4.
		if (dataStarted) { // only once the device has been started
			if (value < 0.0F) value = 0F;
			if (feature == Feature.FEATURE_SLOPE && slopeLevel != (int) value) {
				slopeLevel = (int) value;
				// The stored command is replaced so that later lookups, including the connect
				// burst, send the new payload, which is also queued at once.
				commandMap.remove(CommandId.SEND_SET_RESISTANCE);
				commandMap.put(CommandId.SEND_SET_RESISTANCE, new ConsoleCommand(CommandId.SEND_SET_RESISTANCE, (byte) 0xA4, new byte[]{0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, (byte) (frontLevel + 1), (byte) (rearLevel + 1), (byte) (slopeLevel + 1), 0x01}));
				commandSender.send(commandMap.get(CommandId.SEND_SET_RESISTANCE));
			}
		}
	}

	@Override
	public final void stopDevice() {
		super.stopDevice();
		// The base stop runs first, then the summed distance is cleared so the next session starts
		// from zero.
		distance = 0;
	}

	@Override
	public final void startDevice() {
		// No commands are sent here; this only unlocks setFeatureValue, and the console setup
		// itself is driven by the connect reply.
		dataStarted = true;
	}

	@Override
	public final void onDataReceived(byte[] data) {
		Iterator<ConsoleCommand> it = responseMap.values().iterator();
		while (it.hasNext()) {
			ConsoleCommand entry = it.next();
			if (entry.status == data[1]) {
				new StringBuilder("responsename ").append(entry.type);

				switch (entry.type) {
				case RESPONSE_CONNECT:
					super.unpause();
					new StringBuilder("").append(commandSender.machineIdHigh).append(" MID=").append(commandSender.machineIdLow);
					// Both ids at zero means the id has to be learnt from bytes 2 and 3 of this
					// reply before connecting again.
					if (commandSender.machineIdHigh == 0 && commandSender.machineIdLow == 0) {
						// take the machine ids from the response
						commandSender.machineIdHigh = data[2];
						commandSender.machineIdLow  = data[3];
						commandSender.send(commandMap.get(CommandId.DKN_SEND_CONNECT));
					} else {
						connected = true;
						commandSender.flush();
						paused = true;
						routeSequencePending = true;
						// The data request goes out through sendNow and the rest are queued in
						// order; the three resets produce the three reset replies counted below.
						commandSender.sendNow(commandMap.get(CommandId.SEND_GET_DATA));
						commandSender.send(commandMap.get(CommandId.SEND_RESET));
						commandSender.send(commandMap.get(CommandId.SEND_RESET));
						commandSender.send(commandMap.get(CommandId.SEND_RESET));
						commandSender.send(commandMap.get(CommandId.SEND_GET_MAX_LOAD));
						commandSender.send(commandMap.get(CommandId.SEND_SPORT_MODE));
						commandSender.send(commandMap.get(CommandId.SEND_IROUTE_INFO));
						commandSender.send(commandMap.get(CommandId.SEND_IROUTE_INFO));
						commandSender.send(commandMap.get(CommandId.SEND_IROUTE_INFO));
						commandSender.send(commandMap.get(CommandId.SEND_SPORT_SET_DATA));
						commandSender.send(commandMap.get(CommandId.SEND_SET_RESISTANCE));
					}
					break;
				case RESPONSE_RESET:
					resetCount++;
					// With the defaults front 0, rear 5 and slope 0, the rebuilt payload carries
					// 1, 6 and 1 at positions 7, 8 and 9.
					if (resetCount == 3) {
						// 3rd RESET → initialize slope level to 0 (start state).
						resetCount = 0;
						slopeLevel = 0;
						frontLevel = 0;
						rearLevel  = 5;
						commandMap.remove(CommandId.SEND_SET_RESISTANCE);
						commandMap.put(CommandId.SEND_SET_RESISTANCE, new ConsoleCommand(CommandId.SEND_SET_RESISTANCE, (byte) 0xA4, new byte[]{0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, (byte) (frontLevel + 1), (byte) (rearLevel + 1), (byte) (slopeLevel + 1), 0x01}));
						commandSender.send(commandMap.get(CommandId.SEND_SET_RESISTANCE));
					}
					break;
				case RESPONSE_GET_MAX_LOAD:
					if (ByteParser.parse(data[6]) == 0 || ByteParser.parse(data[6]) == 1) {
					}
					break;
				case RESPONSE_SPORT_MODE:
					if (ByteParser.parse(data[4]) == 3) {
					} else {
					}
					break;
				case RESPONSE_IROUTE_INFO:
				case RESPONSE_SPORT_SET_DATA:
					if (ByteParser.parse(data[14]) == 0) {
					} else {
						ByteParser.parse(data[14]);
					}break;
				case RESPONSE_LOADING_STATUS:
					if (ByteParser.parse(data[4]) == 1) {
					} else if (ByteParser.parse(data[4]) == 2) {
					} else {
					}
					break;
				case RESPONSE_GET_DATA:
					// Status byte 15 equal to 0 queues three starts on each such frame, and the
					// frame is still parsed below.
					if (ByteParser.parse(data[15]) == 0) {
						// status 0: send start
						commandSender.send(commandMap.get(CommandId.SEND_START));
						commandSender.send(commandMap.get(CommandId.SEND_START));
						commandSender.send(commandMap.get(CommandId.SEND_START));
					}
				// Bytes 5 and 4 are passed in swapped order, fields without a source byte are zero
				// and byte 14 fills the last field.
				lastResponse = new ResponseData(RunningType.IRUNNING_TYPE_TREADMILL, ByteParser.parse(data[5]), ByteParser.parse(data[4]), ByteParser.parse(data[12]), ByteParser.parse(data[13]), (byte) 0, (byte) 0, ByteParser.parse(data[6]), ByteParser.parse(data[7]), ByteParser.parse(data[8]), ByteParser.parse(data[9]), ByteParser.parse(data[10]), ByteParser.parse(data[11]), (byte) 0, (byte) 0, ByteParser.parse(data[14]));
					// Speed divided by 3.6 is added once per frame, so a speed of 10.8 adds 3.0.
					distance += lastResponse.getSpeed() / 3.6;
				// The console's current front and rear levels are kept so that the next slope
				// change resends them unchanged.
				frontLevel = (int) lastResponse.frontLevel;
				rearLevel  = (int) lastResponse.rearLevel;
				// Unlike the bike driver, auto-start is notified on every frame with positive
				// speed, with no one-time latch.
				if (lastResponse.getSpeed() > 0F) {
					super.notifyAutoStart();
				}
					new StringBuilder("data distance: ").append((int) lastResponse.getDistance()).append(" speed: ").append((int) lastResponse.getSpeed());
					super.updateFromSpeed((short) lastResponse.getCadence(), distance, -1.0F, lastResponse.getHeartRate(), lastResponse.getSpeed());
					break;
				case RESPONSE_SPECIAL:
					// A special reply carrying the ID error code replaces the machine id with
					// bytes 2 and 3 and queues connect.
					if (data[4] == errorMap.get(CommandId.ERROR_ID).status) {
						commandSender.machineIdHigh = data[2];
						commandSender.machineIdLow = data[3];
						commandSender.send(commandMap.get(CommandId.SEND_CONNECT));
					}
					break;
				}
			}
		}
	}
}
