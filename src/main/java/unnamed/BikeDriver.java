/*
 * Drives a bike console over a status-byte protocol. The constructor fills three tables that map
 * CommandId to status bytes: commands to send, replies to recognise and error codes.
 * onDataReceived matches byte 1 of each incoming frame against the reply table and moves through a
 * handshake. A special reply carrying the ID error code stores the machine id and sends connect.
 * The connect reply requests max load, and the max-load reply calls startDevice. After that, each
 * get-data reply becomes a ResponseData that updates the idle and auto-start flags and is emitted
 * as a sample through the base class.
 */
package unnamed;

import java.util.Iterator;

import unnamed.ByteParser.RunningType;
import unnamed.ConsoleCommand.CommandId;
import unnamed.Trainer.EquipmentType;
import unnamed.Trainer.Feature;

public final class BikeDriver extends TrainerBase {

	/**
	 * Whole-second timestamp of the last get-data frame that reported a nonzero slope; it starts
	 * at -1 and is compared against each later frame's time to decide idleness.
	 */
	private long lastDataTime = -1;

	public BikeDriver(String deviceName) {
		super(deviceName);

		// Each command holds a status byte and one argument byte; later code looks commands up by
		// CommandId, so replacing an entry changes what every later lookup sends.
		commandMap.put(CommandId.NULL, new ConsoleCommand(CommandId.NULL, (byte) 0x00, (byte) 0x00));
		commandMap.put(CommandId.SEND_CONNECT, new ConsoleCommand(CommandId.SEND_CONNECT, (byte) 0xA0, (byte) 0x00));
		commandMap.put(CommandId.SEND_RESET, new ConsoleCommand(CommandId.SEND_RESET, (byte) 0xA5, (byte) 0x04));
		commandMap.put(CommandId.SEND_STOP, new ConsoleCommand(CommandId.SEND_STOP, (byte) 0xA5, (byte) 0x03));
		commandMap.put(CommandId.SEND_START, new ConsoleCommand(CommandId.SEND_START, (byte) 0xA5, (byte) 0x02));
		commandMap.put(CommandId.SEND_GET_DATA, new ConsoleCommand(CommandId.SEND_GET_DATA, (byte) 0xA2, (byte) 0x00));
		commandMap.put(CommandId.SEND_GET_MAX_LOAD, new ConsoleCommand(CommandId.SEND_GET_MAX_LOAD, (byte) 0xA1, (byte) 0x00));
		commandMap.put(CommandId.SEND_SET_RESISTANCE, new ConsoleCommand(CommandId.SEND_SET_RESISTANCE, (byte) 0xA6, (byte) 0x00));

		// Replies are recognised only by this status byte, which is compared with data[1]; the six
		// values here are distinct, so at most one entry matches a frame.
		responseMap.put(CommandId.RESPONSE_CONNECT, new ConsoleCommand(CommandId.RESPONSE_CONNECT, (byte) 0xB0));
		responseMap.put(CommandId.RESPONSE_SPECIAL, new ConsoleCommand(CommandId.RESPONSE_SPECIAL, (byte) 0xB7));
		responseMap.put(CommandId.RESPONSE_GET_DATA, new ConsoleCommand(CommandId.RESPONSE_GET_DATA, (byte) 0xB2));
		responseMap.put(CommandId.RESPONSE_GET_MAX_LOAD, new ConsoleCommand(CommandId.RESPONSE_GET_MAX_LOAD, (byte) 0xB1));
		responseMap.put(CommandId.RESPONSE_SET_KEY_COMMAND_RESPONSE, new ConsoleCommand(CommandId.RESPONSE_SET_KEY_COMMAND_RESPONSE, (byte) 0xB5));
		responseMap.put(CommandId.RESPONSE_SET_RESISTANCE_RESPONSE, new ConsoleCommand(CommandId.RESPONSE_SET_RESISTANCE_RESPONSE, (byte) 0xB6));

		// Of these error codes, only ERROR_ID is read in this driver, compared with byte 4 of a
		// special reply.
		errorMap.put(CommandId.ERROR_E2, new ConsoleCommand(CommandId.ERROR_E2, (byte) 0x02));
		errorMap.put(CommandId.ERROR_E5, new ConsoleCommand(CommandId.ERROR_E5, (byte) 0x03));
		errorMap.put(CommandId.ERROR_ID, new ConsoleCommand(CommandId.ERROR_ID, (byte) 0x04));

		equipmentType = EquipmentType.TYPE_BIKE;
		featureEnabled.put(Feature.FEATURE_SLOPE, true);
	}

	@Override
	public final void onStart() {
		// The driver is marked ready before the base start logic runs.
		ready = true;
		super.onStart();
	}

	@Override
	public final void startDevice() {
		// Clearing dataStarted lets the next get-data frame with positive power fire
		// notifyAutoStart again.
		dataStarted = false;
		commandSender.sendNow(commandMap.get(CommandId.SEND_GET_DATA));
		commandSender.send(commandMap.get(CommandId.SEND_RESET));
		commandSender.send(commandMap.get(CommandId.SEND_START));
		// Queued after reset and start, the resistance command carries the value 5.
		commandSender.sendCommandWithValue(commandMap.get(CommandId.SEND_SET_RESISTANCE), 5);
	}

	@Override
	public final void onDataReceived(byte[] data) {
		Iterator<ConsoleCommand> it = responseMap.values().iterator();
		while (it.hasNext()) {
			ConsoleCommand entry = it.next();
			// data[1] must exist for any frame; a get-data frame is read up to data[18], so it
			// needs at least 19 bytes or an ArrayIndexOutOfBoundsException is thrown.
			if (entry.status == data[1]) {
				new StringBuilder().append(entry.type).append(" ").append(data[2]).append(" ").append(data[3]);
				switch (entry.type) {
				case RESPONSE_CONNECT:
					// The connect reply unpauses, marks the link connected and flushes pending
					// commands, then sets paused again before queueing the max-load request that
					// continues the handshake.
					super.unpause();
					connected = true;
					commandSender.flush();
					paused = true;
					commandSender.send(commandMap.get(CommandId.SEND_GET_MAX_LOAD));
					break;
				case RESPONSE_GET_MAX_LOAD:
					// Max load comes from byte 4; startDevice then queues the data, reset, start
					// and resistance commands.
					maxLoad = ByteParser.parse(data[4]);
					startDevice();
					break;
				case RESPONSE_SPECIAL:
					// Only a special reply whose byte 4 equals the ID error code is acted on;
					// bytes 2 and 3 become the machine id high and low before connect is queued.
					if (data[4] == errorMap.get(CommandId.ERROR_ID).status) {
						commandSender.machineIdHigh = data[2];
						commandSender.machineIdLow = data[3];
						commandSender.send(commandMap.get(CommandId.SEND_CONNECT));
					}
					break;
				case RESPONSE_GET_DATA:
					{
						// time in seconds
						long current = System.nanoTime() / 1000000000L;
						// Bytes 4 through 18 are parsed in order into the fifteen ResponseData
						// fields after the running type.
						lastResponse = new ResponseData(RunningType.ICONSOLE_PLUS_TYPE_BIKE, ByteParser.parse(data[4]), ByteParser.parse(data[5]),
								ByteParser.parse(data[6]), ByteParser.parse(data[7]), ByteParser.parse(data[8]), ByteParser.parse(data[9]),
								ByteParser.parse(data[10]), ByteParser.parse(data[11]), ByteParser.parse(data[12]), ByteParser.parse(data[13]),
								ByteParser.parse(data[14]), ByteParser.parse(data[15]), ByteParser.parse(data[16]), ByteParser.parse(data[17]), ByteParser.parse(data[18]));
						idle = false;
						// A nonzero slope refreshes lastDataTime; a zero slope marks the bike idle
						// once the current second is at or past the last refresh (for example,
						// slope 0 at second 100 after a refresh at 95).
						if (lastResponse.getSlope() != 0F) {
							lastDataTime = current;
						} else if (current >= lastDataTime) {
							if (equipmentType != EquipmentType.TYPE_TREADMILL) { idle = true; }
						}
						// Auto-start fires once per startDevice, on the first frame with power
						// above zero.
						if (lastResponse.getPower() > 0 && !dataStarted) {
							super.notifyAutoStart();
							dataStarted = true;
						}
						// Cadence is narrowed to short, distance to int and slope to int then
						// short, so a slope of 3.7 is sent as 3; the third argument is fixed at
						// -1.0F.
						super.emitSample((short) lastResponse.getCadence(), (int) lastResponse.getDistance(), -1.0F,
								lastResponse.getHeartRate(), (int) lastResponse.getPower(), lastResponse.getSpeed(), (short) ((int) lastResponse.getSlope()));
					}
					break;
				}
			}
		}
	}
}
