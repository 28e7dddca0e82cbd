package unnamed;

public final class DeviceRegistrar implements DeviceListener {

	public final void registerPlayer(String deviceId, String playerName, String token) {
		// -1 stands for no player id.
		registerPlayerWithId(deviceId, -1, playerName, token);
	}

	public final void registerPlayerWithId(String deviceId, int playerId, String playerName, String token) {
		new StringBuilder("REGISTER ").append(playerId).append(" ").append(deviceId);
		// Registration is skipped when deviceId is null or empty.
		if (deviceId != null && !deviceId.equals("")) {
			new RegisterTask(this, deviceId, playerId, playerName, token).execute();
		}
	}

}
