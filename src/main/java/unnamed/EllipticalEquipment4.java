/*
 * Drives an elliptical trainer through the shared equipment base: it declares six features, with
 * slope enabled, and requests brake and power limits once authenticated. Speed is scaled by ten,
 * rpm is divided by ten, and small power values are zeroed before reaching the base. Brake level,
 * computed from the slope estimate plus the user's level, is clamped to minLevel..maxLevel and
 * written as BRAKE_LEVEL; slope changes are written as POWER_TARGET. A polling runnable requests
 * rpm, power, brake level, pulse and speed.
 */
package unnamed;

public final class EllipticalEquipment4 extends BaseEquipment {
	public EllipticalEquipment4(String uniqueId) {
		super(uniqueId);
		equipmentType = Trainer.EquipmentType.TYPE_ELLIPTICAL;
		featureDefaults.put(Trainer.Feature.FEATURE_CADENCE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_POWER, true);
		featureDefaults.put(Trainer.Feature.FEATURE_HEART_RATE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_SLOPE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_DISTANCE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_SPEED, true);
		featureEnabled.put(Trainer.Feature.FEATURE_SLOPE, true);
	}

	@Override
	public final void onAuthenticated() {
		// The brake mode and ranges go out only when ready; the base authentication handling
		// always follows.
		if (ready) {
			// sendBrakeMode already resets ranges and requests the four limits, and the block
			// repeats the same requests right after.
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
		// Bytes pass through base processing before the protocol client parses them.
		super.onDataReceived(data);
		connection.receiveBytes(data);
	}

	@Override
	public final void onPowerCurrent(int value) {
		// Power of 5 or less becomes 0, so 3 is reported as 0 and 7 as 7.
		if (value <= 5) {
			value = 0;
		}

		super.onPowerCurrent(value);
	}

	@Override
	public final void onBrakeLevel(final int level) {
		// currentLevel is derived from the raw level by estimateSpeed over minLevel..maxLevel.
		currentLevel = estimateSpeed(level, minLevel, maxLevel);

		new StringBuilder("BrakeLevel is ").append(level).append(" slope is ").append(currentLevel);
	}

	@Override
	public final void onSpeedCurrent(float value) {
		// Values above -1 are divided by ten as floats: 87 gives 8.7.
		if (value > -1) {
			value /= 10;
		}

		super.onSpeedCurrent(value);
	}

	@Override
	final public void onRpm(int value) {
		// Integer division truncates, so 457 becomes 45; negative values pass unchanged.
		if (value >= 0) {
			value /= 10;
		}
		super.onRpm(value);
	}

	@Override
	protected final void prepareDataTask() {
		// Unlike the bike, this polls SPEED rather than POWER_TARGET and has no mode-dependent
		// request; readSensors runs after the five requests.
		dataRunnable = new Runnable() {
			@Override
			public final void run() {
				connection.requestParameter(KettlerProtocol.Parameter.RPM);
				connection.requestParameter(KettlerProtocol.Parameter.POWER_CURRENT);
				connection.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL);
				connection.requestParameter(KettlerProtocol.Parameter.PULSE);
				connection.requestParameter(KettlerProtocol.Parameter.SPEED);

				readSensors();
			}
		};
	}

	@Override
	protected final void sendBrakeLevel() {
		// Only a slope change triggers a write; otherwise brakeOffset is left as it was.
		if (previousSlope != slope) {
			new StringBuilder("setting to ").append(slope).append(" last ").append(previousSlope);
			// For example, level 3 plus estimate 6 gives 9, which is kept if it lies within
			// minLevel..maxLevel and clamped to the nearer bound otherwise.
			brakeOffset = level + estimateCadence(slope, minLevel, maxLevel);

			if (brakeOffset > maxLevel) {
				brakeOffset = maxLevel;
			}
			if (brakeOffset < minLevel) {
				brakeOffset = minLevel;
			}
			connection.sendByteCommand(KettlerProtocol.Parameter.BRAKE_LEVEL, KettlerProtocol.Action.WRITE, (int)brakeOffset);
		}
	}

	@Override
	public final void onPowerChanged(float level) {
		// The raw value is clamped to minLevel..maxLevel with no 16-step scaling: 20 with max 16
		// sends 16, and 0 with min 1 sends 1.
		if (level > maxLevel) {
			level = maxLevel;
		}
		if (level < minLevel) {
			level = minLevel;
		}
		brakeOffset = level;
		connection.sendByteCommand(KettlerProtocol.Parameter.BRAKE_LEVEL, KettlerProtocol.Action.WRITE, (int)brakeOffset);
	}

	@Override
	public final void onSlopeChanged(float value) {
		new StringBuilder("Sending target power ").append(power);
		// The value is capped at targetPower and then floored at targetSpeed; the floor is checked
		// last, so it decides if the two bounds cross.
		if (value > targetPower) {
			value = targetPower;
		}

		if (value < targetSpeed) {
			value = targetSpeed;
		}

		// The clamped value is kept in power and written as an int, which drops any fraction.
		power = value;

		connection.sendCommand(KettlerProtocol.Parameter.POWER_TARGET, KettlerProtocol.Action.WRITE, (int)power);
	}

	@Override
	public final void incrementLevel() {
		// The slope estimate is recomputed for every step.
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

		// The unscaled sum goes through onPowerChanged: target 5 with level 3 sends 8 when the
		// range is 1..16.
		onPowerChanged((int)(target + level));
	}

	@Override
	public final void decrementLevel() {
		// The slope estimate is the same as the one used for incrementLevel, so steps up and down
		// share one base.
		int target = estimateCadence(slope, minLevel, maxLevel);

		new StringBuilder("decrease target=").append(target).append(" min=").append(minLevel).append(" max=").append(maxLevel)
				.append(" level=").append(level);
		
		// The base step runs only while one level less stays at or above minLevel; above maxLevel
		// the level is set so that target plus level equals maxLevel.
		float nextLevel = target + level - 1;

		if (nextLevel >= minLevel) {
			super.decrementLevel();
		}

		if (nextLevel > maxLevel) {
			level = maxLevel - target;
			super.decrementLevel();
		}

		// The clamp in onPowerChanged applies again to target plus the adjusted level.
		onPowerChanged((int)(target + level));
	}

	@Override
	public final void sendBrakeMode(final Trainer.BrakeMode mode) {
		// Ranges are reset before the mode command, and the four limits are then requested again.
		resetRanges();
		
		super.sendBrakeMode(mode);

		connection.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL_MIN);
		connection.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL_MAX);
		connection.requestParameter(KettlerProtocol.Parameter.POWER_MIN);
		connection.requestParameter(KettlerProtocol.Parameter.POWER_MAX);
	}
}
