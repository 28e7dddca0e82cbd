/*
 * Drives a treadmill console whose slope is set through a rebuilt resistance command. The
 * constructor fills the command and reply tables and sets started to true, with no preset machine
 * id. onDataReceived matches data[1]: a connect reply either learns the machine id and connects
 * again, or queues a setup burst and arms routeSequencePending. Get-data replies can queue start
 * commands or a one-time resend of route info, depending on status bytes 15 to 17. They also build
 * a ResponseData, sum distance locally and feed updateFromSpeed. startDevice clears dataStarted
 * and queues resets; the first moving frame sets dataStarted again.
 */
package unnamed;

import java.util.Iterator;

import unnamed.ByteParser.RunningType;
import unnamed.ConsoleCommand.CommandId;
import unnamed.Trainer.EquipmentType;
import unnamed.Trainer.Feature;

public final class TreadmillSlopeDriver extends TrainerBase {

	private boolean routeSequencePending; // set on connect; re-sends SEND_IROUTE_INFO once GET_DATA reports status 2/3/2
	private float distance; // accumulates speed-derived distance

	public TreadmillSlopeDriver(String deviceName) {
		super(deviceName);

		commandMap.put(CommandId.NULL, new ConsoleCommand(CommandId.NULL, (byte) 0x00, (byte) 0x00));
		// --- SW→iROUTE ---------------------------------------------------
		commandMap.put(CommandId.SEND_CONNECT, new ConsoleCommand(CommandId.SEND_CONNECT, (byte) 0xA0, (byte) 0x00));
		// Registered under its own id with a status byte distinct from SEND_CONNECT.
		commandMap.put(CommandId.DKN_SEND_CONNECT, new ConsoleCommand(CommandId.DKN_SEND_CONNECT, (byte) 0xD0, (byte) 0x00)); // DKN_SEND_CONNECT
		commandMap.put(CommandId.SEND_RESET, new ConsoleCommand(CommandId.SEND_RESET, (byte) 0xA5, (byte) 0x04));
		commandMap.put(CommandId.SEND_GET_MAX_LOAD, new ConsoleCommand(CommandId.SEND_GET_MAX_LOAD, (byte) 0xA1, (byte) 0x00));
		commandMap.put(CommandId.SEND_SPORT_MODE, new ConsoleCommand(CommandId.SEND_SPORT_MODE, (byte) 0xA3, (byte) 0x04));
		commandMap.put(CommandId.SEND_IROUTE_INFO, new ConsoleCommand(CommandId.SEND_IROUTE_INFO, (byte) 0xAC, new byte[]{}));
		commandMap.put(CommandId.SEND_SPORT_SET_DATA, new ConsoleCommand(CommandId.SEND_SPORT_SET_DATA, (byte) 0xA4, new byte[]{0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x02, 0x02, 0x01, 0x01}));
		commandMap.put(CommandId.SEND_LOADING_STATUS, new ConsoleCommand(CommandId.SEND_LOADING_STATUS, (byte) 0xAF, (byte) 0x02));
		commandMap.put(CommandId.SEND_GET_DATA, new ConsoleCommand(CommandId.SEND_GET_DATA, (byte) 0xA2, (byte) 0x00));
		commandMap.put(CommandId.SEND_START, new ConsoleCommand(CommandId.SEND_START, (byte) 0xA5, (byte) 0x02));
		// Same payload as the sport set-data command; setFeatureValue overwrites byte 9 with the
		// slope level plus one.
		commandMap.put(CommandId.SEND_SET_RESISTANCE, new ConsoleCommand(CommandId.SEND_SET_RESISTANCE, (byte) 0xA4, new byte[]{0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x02, 0x02, 0x01, 0x01}));
		// --- iROUTE→SW ---------------------------------------------------
		responseMap.put(CommandId.RESPONSE_CONNECT, new ConsoleCommand(CommandId.RESPONSE_CONNECT, (byte) 0xB0));
		responseMap.put(CommandId.RESPONSE_RESET, new ConsoleCommand(CommandId.RESPONSE_RESET, (byte) 0xB5));
		responseMap.put(CommandId.RESPONSE_GET_MAX_LOAD, new ConsoleCommand(CommandId.RESPONSE_GET_MAX_LOAD, (byte) 0xB1));
		responseMap.put(CommandId.RESPONSE_LOADING_STATUS, new ConsoleCommand(CommandId.RESPONSE_LOADING_STATUS, (byte) 0xBF));
		responseMap.put(CommandId.RESPONSE_GET_DATA, new ConsoleCommand(CommandId.RESPONSE_GET_DATA, (byte) 0xB2));
		commandMap.put(CommandId.DKN_RESPONSE_CONNECT, new ConsoleCommand(CommandId.DKN_RESPONSE_CONNECT, (byte) 0xD0, (byte) 0x00)); // DKN_RESPONSE_CONNECT

		equipmentType = EquipmentType.TYPE_TREADMILL;
		featureEnabled.put(Feature.FEATURE_SLOPE, true);
		featureEnabled.put(Feature.FEATURE_SPEED, true);
		// This driver starts with started true.
		started = true;
	}

	@Override
	public final void setFeatureValue(Feature feature, float value) {
		// The stored command is rebuilt on every call, whatever the feature and whether the value
		// changed; actual sending is left to the base setFeatureValue, which receives the clamped
		// value.
		commandMap.remove(CommandId.SEND_SET_RESISTANCE);
		if (value < 0.0F) value = 0F;
		// the level on the wire is the value plus one
		commandMap.put(CommandId.SEND_SET_RESISTANCE, new ConsoleCommand(CommandId.SEND_SET_RESISTANCE, (byte) 0xA4, new byte[]{0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x02, 0x02, (byte) (1 + value), 0x01}));
		super.setFeatureValue(feature, value);
	}

	@Override
	public final void stopDevice() {
		super.stopDevice();
		// The summed distance is cleared after the base stop so the next session starts from zero.
		distance = 0;
	}

	@Override
	public final void startDevice() {
		// dataStarted stays false until a get-data frame reports positive speed.
		dataStarted = false;
		commandSender.send(commandMap.get(CommandId.SEND_RESET));
		commandSender.send(commandMap.get(CommandId.SEND_RESET));
		commandSender.send(commandMap.get(CommandId.SEND_RESET));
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
					// With no id yet, bytes 2 and 3 of the reply are taken as the machine id and
					// connect is queued again; the next connect reply then takes the setup branch.
					if (commandSender.machineIdHigh == 0 && commandSender.machineIdLow == 0) {
						commandSender.machineIdHigh = data[2];
						commandSender.machineIdLow = data[3];
						commandSender.send(commandMap.get(CommandId.SEND_CONNECT));
					} else {
						connected = true;
						commandSender.flush();
						paused = true;
						routeSequencePending = true;
						// The setup burst ends with a loading-status request, and
						// routeSequencePending is set just before it so that a later get-data
						// status can trigger the route-info resend.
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
						commandSender.send(commandMap.get(CommandId.SEND_LOADING_STATUS));
					}
					break;
				case RESPONSE_GET_MAX_LOAD:
					// The raw signed byte is used without ByteParser, so 16 gives a max load of
					// 15.
					maxLoad = data[4] - 1;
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
					// The start triple is queued on every frame that reports 2/1/1, so repeated
					// frames queue repeated starts.
					if (ByteParser.parse(data[15]) == 2 && ByteParser.parse(data[16]) == 1 && ByteParser.parse(data[17]) == 1) {
						// status 2/1/1: send start
						commandSender.send(commandMap.get(CommandId.SEND_START));
						commandSender.send(commandMap.get(CommandId.SEND_START));
						commandSender.send(commandMap.get(CommandId.SEND_START));
					} else if (routeSequencePending
							&& ByteParser.parse(data[15]) == 2
							&& ByteParser.parse(data[16]) == 3
							&& ByteParser.parse(data[17]) == 2) {
						// status 2/3/2 after connect: re-send the route info once
						commandSender.send(commandMap.get(CommandId.SEND_IROUTE_INFO));
						// Clearing the flag after this burst stops later 2/3/2 frames from
						// queueing route info again until the next connect.
						commandSender.send(commandMap.get(CommandId.SEND_IROUTE_INFO));
						commandSender.send(commandMap.get(CommandId.SEND_IROUTE_INFO));
						routeSequencePending = false;
					}
				lastResponse = new ResponseData(RunningType.IRUNNING_TYPE_TREADMILL, ByteParser.parse(data[5]), ByteParser.parse(data[4]), ByteParser.parse(data[12]), ByteParser.parse(data[13]), (byte) 0, (byte) 0, ByteParser.parse(data[6]), ByteParser.parse(data[7]), ByteParser.parse(data[8]), ByteParser.parse(data[9]), ByteParser.parse(data[10]), ByteParser.parse(data[11]), (byte) 0, (byte) 0, ByteParser.parse(data[14]));
					// Speed divided by 3.6 is added once per frame, so a speed of 7.2 adds 2.0.
					distance += lastResponse.getSpeed() / 3.6;
				// Auto-start is notified on every frame with positive speed; dataStarted is set on
				// the first one.
				if (lastResponse.getSpeed() > 0F) {
					super.notifyAutoStart();
					dataStarted = true;
				}
					new StringBuilder("data distance: ").append((int) lastResponse.getDistance()).append(" speed: ").append((int) lastResponse.getSpeed());
					// The locally summed distance is passed here instead of the console's distance
					// field.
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
