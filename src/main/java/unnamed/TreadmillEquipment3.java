/*
 * Drives a treadmill whose slope sets the incline, written in tenths as INCLINATION_TARGET. It
 * asks for the incline limits once authenticated and polls start/stop, distance, speed, incline
 * and pulse. started is true from construction. Negative feature values are raised to 0 and speed
 * is divided by ten before reaching the base. Level steps are 0.5, checked against a tenth of
 * minLevel and maxLevel. Stopping a workout writes 1 to START_STOP.
 */
package unnamed;

public final class TreadmillEquipment3 extends BaseEquipment {
	public TreadmillEquipment3(String uniqueId) {
		super(uniqueId);
		equipmentType = Trainer.EquipmentType.TYPE_TREADMILL;
		featureDefaults.put(Trainer.Feature.FEATURE_DISTANCE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_SPEED, true);
		featureDefaults.put(Trainer.Feature.FEATURE_SLOPE, true);
		featureDefaults.put(Trainer.Feature.FEATURE_HEART_RATE, true);
		// Speed and slope are the two features switched on as well as defaulted.
		featureEnabled.put(Trainer.Feature.FEATURE_SPEED, true);
		featureEnabled.put(Trainer.Feature.FEATURE_SLOPE, true);

		// started is set at construction, before any authentication.
		started = true;
    new StringBuilder("default slope is ").append(slope);
	}

	@Override
	public final void onAuthenticated() {
		if (ready) {
			// Only incline limits are requested here, and only when ready.
			connection.requestParameter(KettlerProtocol.Parameter.INCLINATION_MIN);
			connection.requestParameter(KettlerProtocol.Parameter.INCLINATION_MAX);
		}

		super.onAuthenticated();
	}

	@Override
	final public void setFeatureValue(final Trainer.Feature feature, float value) {
		// Every feature value is floored at 0, so -1.5 becomes 0 before the base sees it.
		if (value < 0) {
			value = 0;
		}
		
		super.setFeatureValue(feature, value);
	}
	
	@Override
	protected final void sendBrakeLevel() {
		if (previousSlope != slope) {
			// The level is slope plus level, with no estimate; the device is written only when
			// the slope has changed.
			brakeOffset = slope + level;

			// The sum is clamped to minLevel..maxLevel before being scaled by ten.
			if (brakeOffset > maxLevel) {
				brakeOffset = maxLevel;
			}
			if (brakeOffset < minLevel) {
				brakeOffset = minLevel;
			}

      new StringBuilder("setting to ").append(slope).append(" last ").append(previousSlope);
			// Scaling by ten sends 2.5 as 25.
			connection.sendCommand(KettlerProtocol.Parameter.INCLINATION_TARGET, KettlerProtocol.Action.WRITE, (int)(brakeOffset*10));
		}
	}

	@Override
	public final void onPowerChanged(float level) {
		// The value is clamped to minLevel..maxLevel; the cast after scaling truncates, so 3.47
		// becomes 34.
		if (level > maxLevel) {
			level = maxLevel;
		}
		if (level < minLevel) {
			level = minLevel;
		}
		brakeOffset = level;
		connection.sendCommand(KettlerProtocol.Parameter.INCLINATION_TARGET, KettlerProtocol.Action.WRITE, (int)(brakeOffset*10));
	}

	@Override
	public final void onDataReceived(final byte[] data) {
		// The base handles bytes before the protocol client.
		super.onDataReceived(data);
		connection.receiveBytes(data);
	}

	@Override
	final public void onSpeedCurrent(float value) {
		// Speed 125 is reported as 12.5; values of -1 or below pass unscaled.
		if (value > -1) {
			value /= 10;
		}
		super.onSpeedCurrent(value);
	}

	@Override
	public final void onDistance(int value) {
		super.onDistance(value);

		// The first distance seen while tracking is kept as startDistance; later values leave it
		// alone.
		if (trackDistance) {
			if (startDistance == -1) {
				startDistance = value;
			}
		}
	}

	@Override
	public final void onWorkoutStop() {
		// The workout is stopped by writing 1 to START_STOP; no base stop handling runs here.
		connection.sendByteCommand(KettlerProtocol.Parameter.START_STOP, KettlerProtocol.Action.WRITE, 1);
	}

	@Override
	final protected void prepareDataTask() {
		dataRunnable = new Runnable() {
			@Override
			public final void run() {
				// readSensors follows the five requests on each run.
				connection.requestParameter(KettlerProtocol.Parameter.START_STOP);
				connection.requestParameter(KettlerProtocol.Parameter.DISTANCE);
				connection.requestParameter(KettlerProtocol.Parameter.SPEED_CURRENT);
				connection.requestParameter(KettlerProtocol.Parameter.INCLINATION_CURRENT);
				connection.requestParameter(KettlerProtocol.Parameter.PULSE);

				readSensors();
			}
		};
	}

	// the incline moves in steps of 0.5 within a tenth of the level range
	@Override
	public final void incrementLevel() {
		// The slope itself is the target here; no estimate is applied.
		final float target = slope;
		
		new StringBuilder("increase target=").append(target).append(" min=").append(minLevel).append(" max=").append(maxLevel)
				.append(" level=").append(level);
		
		float nextLevel = target + level;

		// For example, with slope 2, level 1 and maxLevel 100: 3 < 10, so level becomes 1.5 and
		// onPowerChanged gets 3.5, which writes 35.
		if (nextLevel < maxLevel/10) {
			new StringBuilder("increasing to ").append(nextLevel + 0.5);
			level += 0.5;
		}

		// When nextLevel is also at or below minLevel/10, the step above is discarded by
		// resetLevel and a single 0.5 is added.
		if (nextLevel <= minLevel/10) {
			super.resetLevel();
			level += 0.5;
		}

		onPowerChanged(target + level);
	}

	@Override
	final public void decrementLevel() {
		final float target = slope;
		
		new StringBuilder("decrease target=").append(target).append(" min=").append(minLevel).append(" max=").append(maxLevel)
				.append(" level=").append(level);
		
		final float nextLevel = target + level;

		// The level drops 0.5 only while the current sum exceeds minLevel/10.
		if (nextLevel > minLevel/10) {
			new StringBuilder("decreasing to ").append(nextLevel - 0.5);
			level -= 0.5;
		}

		// At or above maxLevel/10 the level is reset and then lowered 0.5, which replaces any step
		// taken above.
		if (nextLevel >= maxLevel/10) {
			super.resetLevel();
			level -= 0.5;
		}
		
		onPowerChanged(target + level);
	}
}
