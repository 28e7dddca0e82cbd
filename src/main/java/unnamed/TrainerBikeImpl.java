/*
 * Supplies the byte protocol for a bike trainer and parses its replies. The constructor fills the
 * command, response and error tables and marks slope as supported. onDataReceived matches the
 * second byte of each frame against the response status bytes. The handshake goes connect reply,
 * then a max-load request, then the max-load reply; data replies become samples. A special reply
 * carrying the ID error stores the machine ID bytes on the parser and sends connect again.
 */
package unnamed;

public final class TrainerBikeImpl extends TrainerBase {

  public TrainerBikeImpl(String device) {
    super(device);
    // Each command has a command byte and a second byte. Reset, stop and start share one command
    // byte and differ only in the second.
    commandMap.put(ConsoleCommand.CommandId.NULL, new ConsoleCommand(ConsoleCommand.CommandId.NULL, (byte) 0, (byte) 0));
    commandMap.put(ConsoleCommand.CommandId.SEND_CONNECT, new ConsoleCommand(ConsoleCommand.CommandId.SEND_CONNECT, (byte) 0xa0, (byte) 0));
    commandMap.put(ConsoleCommand.CommandId.SEND_RESET, new ConsoleCommand(ConsoleCommand.CommandId.SEND_RESET, (byte) 0xa5, (byte) 4));
    commandMap.put(ConsoleCommand.CommandId.SEND_STOP, new ConsoleCommand(ConsoleCommand.CommandId.SEND_STOP, (byte) 0xa5, (byte) 3));
    commandMap.put(ConsoleCommand.CommandId.SEND_START, new ConsoleCommand(ConsoleCommand.CommandId.SEND_START, (byte) 0xa5, (byte) 2));
    commandMap.put(ConsoleCommand.CommandId.SEND_GET_DATA, new ConsoleCommand(ConsoleCommand.CommandId.SEND_GET_DATA, (byte) 0xa2, (byte) 0));
    commandMap.put(ConsoleCommand.CommandId.SEND_GET_MAX_LOAD, new ConsoleCommand(ConsoleCommand.CommandId.SEND_GET_MAX_LOAD, (byte) 0xa1, (byte) 0));
    commandMap.put(ConsoleCommand.CommandId.SEND_SET_RESISTANCE, new ConsoleCommand(ConsoleCommand.CommandId.SEND_SET_RESISTANCE, (byte) 0xa6, (byte) 0));
    // Each response is keyed by a status byte that onDataReceived compares with data[1].
    responseMap.put(ConsoleCommand.CommandId.RESPONSE_CONNECT, new ConsoleCommand(ConsoleCommand.CommandId.RESPONSE_CONNECT, (byte) 0xb0));
    responseMap.put(ConsoleCommand.CommandId.RESPONSE_SPECIAL, new ConsoleCommand(ConsoleCommand.CommandId.RESPONSE_SPECIAL, (byte) 0xb7));
    responseMap.put(ConsoleCommand.CommandId.RESPONSE_GET_DATA, new ConsoleCommand(ConsoleCommand.CommandId.RESPONSE_GET_DATA, (byte) 0xb2));
    responseMap.put(ConsoleCommand.CommandId.RESPONSE_GET_MAX_LOAD, new ConsoleCommand(ConsoleCommand.CommandId.RESPONSE_GET_MAX_LOAD, (byte) 0xb1));
    responseMap.put(ConsoleCommand.CommandId.RESPONSE_SET_KEY_COMMAND_RESPONSE, new ConsoleCommand(ConsoleCommand.CommandId.RESPONSE_SET_KEY_COMMAND_RESPONSE, (byte) 0xb5));
    responseMap.put(ConsoleCommand.CommandId.RESPONSE_SET_RESISTANCE_RESPONSE, new ConsoleCommand(ConsoleCommand.CommandId.RESPONSE_SET_RESISTANCE_RESPONSE, (byte) 0xb6));
    // Error entries hold a status byte. Only ERROR_ID is read, compared with data[4] of a special
    // reply.
    errorMap.put(ConsoleCommand.CommandId.ERROR_E2, new ConsoleCommand(ConsoleCommand.CommandId.ERROR_E2, (byte) 0x02));
    errorMap.put(ConsoleCommand.CommandId.ERROR_E5, new ConsoleCommand(ConsoleCommand.CommandId.ERROR_E5, (byte) 0x03));
    errorMap.put(ConsoleCommand.CommandId.ERROR_ID, new ConsoleCommand(ConsoleCommand.CommandId.ERROR_ID, (byte) 0x04));
    this.equipmentType = Trainer.EquipmentType.TYPE_BIKE;

    // Marks slope as supported in the inherited featureEnabled map.
    featureEnabled.put(Trainer.Feature.FEATURE_SLOPE, true);

  }

  @Override
  public final void onDataReceived(byte[] data) {
    for (ConsoleCommand cmd : responseMap.values()) {
      // Every response entry is checked, so each frame needs at least two bytes. The max-load and
      // special cases read data[4], so those frames need five.
      if (cmd.status == data[1]) {
        switch (cmd.type) {
          case RESPONSE_CONNECT:
            super.unpause();
            connected = true;
            // Queued commands are dropped before the max-load request continues the handshake.
            commandSender.flush();
            paused = true;
            commandSender.send(commandMap.get(ConsoleCommand.CommandId.SEND_GET_MAX_LOAD));
            break;
          case RESPONSE_GET_MAX_LOAD:
            // The reported byte minus one becomes the resistance ceiling. For example, data[4] of
            // 16 gives maxLoad 15, which setFeatureValue then uses to scale and clamp.
            this.maxLoad = data[4] - 1;
            startDevice();
            break;
          case RESPONSE_GET_DATA:
            lastResponse = new ResponseData(data);
            // dataStarted makes notifyAutoStart fire only on the first sample with cadence above
            // zero; nothing in these classes resets it.
            if (lastResponse.getCadence() > 0 && !dataStarted) {
              super.notifyAutoStart();
              dataStarted = true;
            }
            // Values are narrowed to the types emitSample takes, and the third argument is always
            // -1.
            super.emitSample((short) lastResponse.getHeartRate(), (int) lastResponse.getDistance(),
                    -1, (int) lastResponse.getPower(),
                    lastResponse.getCadence(), lastResponse.getSpeed(),
                    (short) (int) lastResponse.getCalories());
            break;
          case RESPONSE_SPECIAL:
            // resend connect command with sequence value
            if (data[4] == errorMap.get(ConsoleCommand.CommandId.ERROR_ID).status) {
              // The machine ID bytes come from data[2] and data[3] and are kept on the parser
              // before connect is sent again.
              commandSender.machineIdHigh = data[2];
              commandSender.machineIdLow = data[3];
              commandSender.send(commandMap.get(ConsoleCommand.CommandId.SEND_CONNECT));
            }
            break;
        }
      }
    }
  }
}
