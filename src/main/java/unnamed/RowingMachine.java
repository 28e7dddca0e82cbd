/*
 * Drives a rowing machine by polling its aux values, status, brake level and pulse, and it detects
 * stale readings. Each stroke-count callback compares the new value with the previous one. After
 * more than five unchanged calls, rpm, speed and power are reported as 0 and distance is withheld
 * from the base class, though the start distance is still captured. Brake changes combine the
 * slope estimate with the user's level, are clamped to limits requested at authentication, and are
 * written as ROWER_BRAKE_LEVEL.
 */
package unnamed;

public final class RowingMachine extends BaseEquipment  {
	/**
	 * lastRpm starts at 0, so a first reading of 0 counts as a repeat.
	 */
	private int lastRpm;
	/**
	 * staleCount counts consecutive unchanged readings and returns to 0 on the first change.
	 */
	private int staleCount;
	private boolean stale;
	private final int staleThreshold = 5;

	public RowingMachine(String uniqueId) {
		super(uniqueId);
		equipmentType = Trainer.EquipmentType.TYPE_ROWING_MACHINE;
		featureDefaults.put(Trainer.Feature.FEATURE_CADENCE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_POWER, true);
		featureDefaults.put(Trainer.Feature.FEATURE_DISTANCE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_SPEED, true);
		featureDefaults.put(Trainer.Feature.FEATURE_SLOPE, true);
		featureEnabled.put(Trainer.Feature.FEATURE_SLOPE, true);
	}

	@Override
	public final void onAuthenticated() {
		if (ready) {
			// The rower uses its own min and max brake parameters; they are requested only when
			// ready.
			connection.requestParameter(KettlerProtocol.Parameter.ROWER_MIN_BRAKE_LEVEL);
			connection.requestParameter(KettlerProtocol.Parameter.ROWER_MAX_BRAKE_LEVEL);
		}

		super.onAuthenticated();
	}

	@Override
	public final void onDataReceived(final byte[] data) {
		// Base processing runs before the protocol client receives the bytes.
		super.onDataReceived(data);

		connection.receiveBytes(data);
	}

	// the readings count as stale once the rpm stays unchanged for more than 5 updates
	@Override
	public final void onStrokeCount(final int rpm) {
		// stale is cleared on every call and set only when the count passes 5. After a change, the
		// sixth identical repeat brings the count to 6 and marks stale; any different value clears
		// it at once.
		stale = false;

		if (rpm == lastRpm) {
			staleCount++;
			if (staleCount > 5) {
				stale = true;
			}
		} else if (staleCount > 0) {
			staleCount = 0;
		}
		
		lastRpm = rpm;
	}

	@Override
	public final void onRpm(int value) {
		int adjusted;
		// While stale, rpm is forced to 0 no matter what the device reports.
		if (stale) {
			adjusted = 0;
		} else {
			adjusted = value;
		}
		new StringBuilder("onRpm ").append(value).append(" after stale ").append(adjusted);
		super.onRpm(adjusted);
	}

	@Override
	public final void onSpeedCurrent(float value) {
		if (stale) {
			value = 0f;
		}
		// Stale speed becomes 0. Otherwise values above -1 are divided by 1000, so 2500 becomes
		// 2.5, and -1 or below passes unscaled.
		super.onSpeedCurrent(value > -1 ? value / 1000 : value);
	}

	@Override
	public final void onPowerCurrent(int value) {
		int adjusted;
		// Power is zeroed only while stale; unlike the bike, small values are not clamped to 0
		// here.
		if (stale) {
			adjusted = 0;
		} else {
			adjusted = value;
		}
		new StringBuilder("onPowerCurrent ").append(value).append(" afterStale ").append(adjusted);
		super.onPowerCurrent(adjusted);
	}

	@Override
	public final void onDistance(int value) {
		// A stale distance never reaches the base, but the capture below still runs.
		if (!stale) {
			new StringBuilder("onDistance ").append(value).append(" stale ").append(stale);
			super.onDistance(value);
		}

		if (trackDistance) {
			// -1 means no start distance yet; the first value seen while trackDistance is set
			// becomes the start.
			if (startDistance == -1) {
				startDistance = value;
			}
		}
	}

	@Override
	protected final void prepareDataTask() {
		dataRunnable = new Runnable() {
			@Override
			public final void run() {
				connection.requestParameter(KettlerProtocol.Parameter.ROWER_AUX_VALUES);
				connection.requestParameter(KettlerProtocol.Parameter.ROWER_STATUS);
				connection.requestParameter(KettlerProtocol.Parameter.ROWER_BRAKE_LEVEL);
				connection.requestParameter(KettlerProtocol.Parameter.PULSE);
				readSensors();
			}
		};
	}

	@Override
	final public void onBrakeLevel(int brakeLevel) {
		// currentLevel is estimated from the raw rower brake level over minLevel..maxLevel.
		currentLevel = estimateSpeed(brakeLevel, minLevel, maxLevel);
		new StringBuilder("onBrakeLevel Incline = ").append(currentLevel);
	}
	
	@Override
	protected final void sendBrakeLevel() {
		if (previousSlope != slope) {
			// For example, level 2 with estimate 4 gives 6, which is clamped to minLevel..maxLevel
			// and sent only when the slope has changed.
			brakeOffset = level + estimateCadence(slope, minLevel, maxLevel);

			if (brakeOffset > maxLevel) {
				brakeOffset = maxLevel;
			}
			if (brakeOffset < minLevel) {
				brakeOffset = minLevel;
			}

			connection.sendByteCommand(KettlerProtocol.Parameter.ROWER_BRAKE_LEVEL, KettlerProtocol.Action.WRITE, (int)brakeOffset);
		}
	}

	@Override
	public final void onPowerChanged(float level) {
		// The value is clamped without scaling and then written as an int byte command.
		if (level > maxLevel) {
			level = maxLevel;
		}
		if (level < minLevel) {
			level = minLevel;
		}
		brakeOffset = level;
		connection.sendByteCommand(KettlerProtocol.Parameter.ROWER_BRAKE_LEVEL, KettlerProtocol.Action.WRITE, (int)brakeOffset);
	}

	@Override
	public final void incrementLevel() {
		// The slope estimate is recomputed for every step.
		int target = estimateCadence(slope, minLevel, maxLevel);

		// The base step runs only while one more level stays within maxLevel; below minLevel the
		// level jumps to minLevel.
		float nextLevel = target + level + 1;

		if (nextLevel <= maxLevel) {
			super.incrementLevel();
		}

		if (nextLevel < minLevel) {
			level = minLevel;
			super.incrementLevel();
		}

		// target plus the adjusted level is clamped once more in onPowerChanged.
		onPowerChanged((int)(target + level));
	}

	@Override
	public final void decrementLevel() {
		int target = estimateCadence(slope, minLevel, maxLevel);

		// The base step runs only while one level less stays at or above minLevel; above maxLevel
		// the level is pulled so the sum is maxLevel.
		float nextLevel = target + level - 1;

		if (nextLevel >= minLevel) {
			super.decrementLevel();
		}

		if (nextLevel > maxLevel) {
			// Both branches run when nextLevel exceeds maxLevel, so the level is reset and then
			// decremented a second time.
			level = maxLevel - target;
			super.decrementLevel();
		}

		onPowerChanged((int)(target + level));
	}
}
