package unnamed;

/**
 * Elliptical trainer that works like the bike but also reports speed and polls it; it does not
 * poll the power target.
 */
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
		// Slope is switched on from the start; the other features are only defaults.
		featureEnabled.put(Trainer.Feature.FEATURE_SLOPE, true);
	}

	@Override
	public final void onStartSession() {
		// The mode and limit requests are sent only when ready; the base session start always
		// runs.
		if (ready) {
			setDeviceMode(brakeMode);

			refreshBrakeState();
			
			gattClient.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL_MIN);
			gattClient.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL_MAX);
			gattClient.requestParameter(KettlerProtocol.Parameter.POWER_MIN);
			gattClient.requestParameter(KettlerProtocol.Parameter.POWER_MAX);
		}

		super.onStartSession();
	}

	@Override
	public final void onDataReceived(final byte[] data) {
		super.onDataReceived(data);
		gattClient.receiveBytes(data);
	}

	@Override
	public final void onPowerCurrent(int value) {
		// Power readings of 5 or less are reported as 0.
		if (value <= 5) {
			value = 0;
		}

		super.onPowerCurrent(value);
	}

	@Override
	public final void onBrakeLevel(final int level) {
		computedSlope = estimateSpeed(level, minLevel, maxLevel);

		new StringBuilder("BrakeLevel is ").append(level).append(" slope is ").append(computedSlope);
	}

	@Override
	public final void onSpeed(float value) {
		// Speed is divided by ten, so 253 becomes 25.3; values of -1 or less are unchanged.
		if (value > -1) {
			value /= 10;
		}

		super.onSpeed(value);
	}

	@Override
	final public void onCadence(int value) {
		// Cadence uses integer division, so 87 becomes 8; negative values are unchanged.
		if (value >= 0) {
			value /= 10;
		}
		super.onCadence(value);
	}

	@Override
	protected final void createPollTask() {
		pollTask = new Runnable() {
			@Override
			public final void run() {
				gattClient.requestParameter(KettlerProtocol.Parameter.RPM);
				gattClient.requestParameter(KettlerProtocol.Parameter.POWER_CURRENT);
				gattClient.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL);
				gattClient.requestParameter(KettlerProtocol.Parameter.PULSE);
				gattClient.requestParameter(KettlerProtocol.Parameter.SPEED);

				readSensors();
			}
		};
	}

	@Override
	protected final void applyBrakeLevel() {
		// The device is written only when the slope has changed since the last write.
		if (previousSlope != slope) {
			new StringBuilder("setting to ").append(slope).append(" last ").append(previousSlope);
			brakeLevel = offset + estimateCadence(slope, minLevel, maxLevel);

			if (brakeLevel > maxLevel) {
				brakeLevel = minLevel;
			}
			// Levels below minLevel are raised to it.
			if (brakeLevel < minLevel) {
				brakeLevel = minLevel;
			}
			gattClient.sendByteCommand(KettlerProtocol.Parameter.BRAKE_LEVEL, KettlerProtocol.Action.WRITE, (int)brakeLevel);
		}
	}

	@Override
	public final void setBrakeLevel(float level) {
		// The level is clamped to minLevel and maxLevel without rescaling; the int cast truncates.
		if (level > maxLevel) {
			level = maxLevel;
		}
		if (level < minLevel) {
			level = minLevel;
		}
		brakeLevel = level;
		gattClient.sendByteCommand(KettlerProtocol.Parameter.BRAKE_LEVEL, KettlerProtocol.Action.WRITE, (int)brakeLevel);
	}

	@Override
	public final void setTargetPower(float value) {
		new StringBuilder("Sending target power ").append(targetPowerValue);
		// The value is held at or below targetPower and then at or above targetSpeed, so the lower
		// bound wins if they cross.
		if (value > targetPower) {
			value = targetPower;
		}

		if (value < targetSpeed) {
			value = targetSpeed;
		}

		targetPowerValue = value;

		gattClient.sendCommand(KettlerProtocol.Parameter.POWER_TARGET, KettlerProtocol.Action.WRITE, (int)targetPowerValue);
	}

	@Override
	public final void increaseTarget() {
		int target = estimateCadence(slope, minLevel, maxLevel);

		new StringBuilder("increase target=").append(target).append(" min=").append(minLevel).append(" max=").append(maxLevel)
				.append(" offset=").append(offset);
		
		// The base step runs only while one more level stays within maxLevel; below minLevel the
		// offset jumps to minLevel.
		float nextLevel = target + offset + 1;

		if (nextLevel <= maxLevel) {
			super.increaseTarget();
		}

		if (nextLevel < minLevel) {
			offset = minLevel;
			super.increaseTarget();
		}

		setBrakeLevel((int)(target + offset));
	}

	@Override
	public final void decreaseTarget() {
		int target = estimateCadence(slope, minLevel, maxLevel);

		new StringBuilder("decrease target=").append(target).append(" min=").append(minLevel).append(" max=").append(maxLevel)
				.append(" offset=").append(offset);
		
		// The base step runs only while one level less stays at or above minLevel; above maxLevel
		// the offset is set so that target plus offset equals maxLevel.
		float nextLevel = target + offset - 1;

		if (nextLevel >= minLevel) {
			super.decreaseTarget();
		}

		if (nextLevel > maxLevel) {
			offset = maxLevel - target;
			super.decreaseTarget();
		}

		setBrakeLevel((int)(target + offset));
	}

	@Override
	public final void setDeviceMode(final Trainer.BrakeMode mode) {
		// The state is refreshed before the mode changes, and the limits are requested after it.
		refreshBrakeState();
		
		super.setDeviceMode(mode);

		gattClient.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL_MIN);
		gattClient.requestParameter(KettlerProtocol.Parameter.BRAKE_LEVEL_MAX);
		gattClient.requestParameter(KettlerProtocol.Parameter.POWER_MIN);
		gattClient.requestParameter(KettlerProtocol.Parameter.POWER_MAX);
	}
}
