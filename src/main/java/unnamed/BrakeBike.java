/*
 * Drives a brake-controlled bike: the constructor declares its features, and authentication asks
 * the device for brake-level and power limits. Raw readings are scaled or zeroed before they reach
 * the base class. Level and slope changes become BRAKE_LEVEL or POWER_TARGET writes on the
 * connection. Incoming bytes go to base processing first and then to the protocol client. A
 * runnable built here polls rpm, power, brake level, pulse and target power, and also polls the
 * power range in target-power mode.
 */
package unnamed;

public final class BrakeBike extends BaseEquipment {
	/**
	 * Five features get defaults, but only slope is also marked enabled, so the others rely on
	 * their defaults alone.
	 */
	public BrakeBike(String uniqueId) {
		super(uniqueId);
		equipmentType = Trainer.EquipmentType.TYPE_BIKE;
		featureDefaults.put(Trainer.Feature.FEATURE_CADENCE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_POWER, true);
		featureDefaults.put(Trainer.Feature.FEATURE_HEART_RATE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_SLOPE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_DISTANCE, true);
		featureEnabled.put(Trainer.Feature.FEATURE_SLOPE, true);
	}

	@Override
	public final void onAuthenticated() {
		// Mode and range requests are sent only when ready is set; super.onAuthenticated runs in
		// either case, after the device-specific requests are queued.
		if (ready) {
			// sendBrakeMode itself resets ranges and requests the same four limits, and the lines
			// below repeat that sequence once it returns.
			sendBrakeMode(brakeMode);

			resetRanges();
			
			connection.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL_MIN);
			connection.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL_MAX);
			connection.requestParameter(KettlerProtocol.Parameter.POWER_MIN);
			connection.requestParameter(KettlerProtocol.Parameter.POWER_MAX);
		}

		super.onAuthenticated();
	}

	@Override
	public final void onDataReceived(final byte[] data) {
		// Base processing sees each chunk before the protocol client parses it.
		super.onDataReceived(data);
		connection.receiveBytes(data);
	}

	@Override
	public final void onPowerCurrent(int value) {
		// Readings of 5 or less, including negatives, are reported as 0: 4 becomes 0, while 6
		// passes unchanged.
		if (value <= 5) {
			value = 0;
		}

		super.onPowerCurrent(value);
	}

	@Override
	public final void onBrakeLevel(final int level) {
		// currentLevel is estimated from the raw brake level over the minLevel..maxLevel range;
		// nothing else is done with the level here.
		currentLevel = estimateSpeed(level, minLevel, maxLevel);

		new StringBuilder("BrakeLevel is ").append(level).append(" slope is ").append(currentLevel);

		new StringBuilder("BrakeLevel is ").append(level).append(" slope is ").append(currentLevel);
	}

	@Override
	public final void onSpeedCurrent(float value) {
		// Values above -1 are divided by ten, so 253 becomes 25.3; -1 and below pass unscaled.
		if (value > -1) {
			value /= 10;
		}

		super.onSpeedCurrent(value);
	}

	@Override
	protected final void prepareDataTask() {
		// Each run queues five requests, or six when the mode is TARGET_POWER, and then calls
		// readSensors. The runnable is only stored here.
		dataRunnable = new Runnable() {
			@Override
			public final void run() {
				connection.requestParameter(KettlerProtocol.Parameter.RPM);
				connection.requestParameter(KettlerProtocol.Parameter.POWER_CURRENT);
				connection.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL);
				connection.requestParameter(KettlerProtocol.Parameter.PULSE);
				connection.requestParameter(KettlerProtocol.Parameter.POWER_TARGET);

				new StringBuilder("devicemode is ").append(brakeMode);
				if (brakeMode == Trainer.BrakeMode.TARGET_POWER) {
					connection.requestParameter(KettlerProtocol.Parameter.POWER_RANGE);
				}
				readSensors();
			}
		};
	}

	@Override
	protected final void sendBrakeLevel() {
		// A write happens only when slope differs from previousSlope; if they are equal,
		// brakeOffset keeps its old value.
		if (previousSlope != slope) {
			new StringBuilder("setting to ").append(slope).append(" last ").append(previousSlope);
			// The written level is the user's level offset plus the slope estimate. For example,
			// level 2 with estimate 10 and maxLevel 11 gives 12, which is clamped to 11.
			brakeOffset = level + estimateCadence(slope, minLevel, maxLevel);

			if (brakeOffset > maxLevel) {
				brakeOffset = maxLevel;
			}
			if (brakeOffset < minLevel) {
				brakeOffset = minLevel;
			}
			// The cast drops any fraction of brakeOffset before it is written as a byte command.
			connection.sendByteCommand(KettlerProtocol.Parameter.BRAKE_LEVEL, KettlerProtocol.Action.WRITE, (int)brakeOffset);
		}
	}

	@Override
	public final void onPowerChanged(float level) {
		// the level is scaled from a 16 step range to the device maximum
		level = (level / 16) * maxLevel;
		new StringBuilder("setLevel ").append(level).append(" ").append(minLevel).append(" < level < ").append(maxLevel);
		// After scaling, level 8 with maxLevel 20 becomes 10. The lower clamp is 1, not minLevel.
		if (level > maxLevel) {
			level = maxLevel;
		}
		if (level < 1) {
			level = 1;
		}
		brakeOffset = level;
		connection.sendByteCommand(KettlerProtocol.Parameter.BRAKE_LEVEL, KettlerProtocol.Action.WRITE, (int)brakeOffset);
	}

	@Override
	public final void onSlopeChanged(float value) {
		new StringBuilder("Sending target power ").append(power);
		// The value is capped at targetPower and then raised to at least targetSpeed; the floor is
		// applied last, so it wins if targetSpeed exceeds targetPower. With 400 and 25, an input
		// of 500 sends 400 and an input of 10 sends 25.
		if (value > targetPower) {
			value = targetPower;
		}

		if (value < targetSpeed) {
			value = targetSpeed;
		}

		power = value;

		connection.sendCommand(KettlerProtocol.Parameter.POWER_TARGET, KettlerProtocol.Action.WRITE, (int)power);
	}

	@Override
	public final void incrementLevel() {
		// The target is the slope estimate over the device range, recomputed on every step rather
		// than cached.
		int target = estimateCadence(slope, minLevel, maxLevel);

		new StringBuilder("increase target=").append(target).append(" min=").append(minLevel).append(" max=").append(maxLevel)
				.append(" level=").append(level);
		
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

		// The sum goes through onPowerChanged, which treats it as a value out of 16. With target 3
		// and level 2, it sends 5/16 of maxLevel.
		onPowerChanged((int)(target + level));
	}

	@Override
	public final void decrementLevel() {
		int target = estimateCadence(slope, minLevel, maxLevel);

		new StringBuilder("decrease target=").append(target).append(" min=").append(minLevel).append(" max=").append(maxLevel)
				.append(" level=").append(level);
		
		// When nextLevel exceeds maxLevel, both branches run: the first base decrement is
		// overwritten by level = maxLevel - target, and a second base decrement follows.
		float nextLevel = target + level - 1;

		if (nextLevel >= minLevel) {
			super.decrementLevel();
		}

		if (nextLevel > maxLevel) {
			level = maxLevel - target;
			super.decrementLevel();
		}

		// As in incrementLevel, target plus level is passed on and rescaled from the 16-step
		// range.
		onPowerChanged((int)(target + level));
	}

	@Override
	public final void sendBrakeMode(final Trainer.BrakeMode mode) {
		// Ranges are cleared before the mode is sent, and the four limits are then requested
		// again.
		resetRanges();
		
		super.sendBrakeMode(mode);

		connection.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL_MIN);
		connection.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL_MAX);
		connection.requestParameter(KettlerProtocol.Parameter.POWER_MIN);
		connection.requestParameter(KettlerProtocol.Parameter.POWER_MAX);
	}
}
