package unnamed;

public final class CodedTimeAccumulator
{
	/**
	 * All fields are guarded by this object's lock.
	 */
	final static class AccumulatorState
	{
		boolean initialized;
		long lastSystemTimeMs = 0;
		int lastRawValue = 0;
		long deltaFixedMs;
		long accumFixedMs;
		boolean valid = false;
	}
	final private AccumulatorState _state = new AccumulatorState();

	final private DriftModel drift = new DriftModel();
	final private int maxGapMs;
	final private int rolloverRange;
	final private Logger logger;

	public CodedTimeAccumulator(int maxGapMs, int rolloverRange, String serialNumber)
	{
		this.maxGapMs = maxGapMs;
		this.rolloverRange = rolloverRange;
		logger = new Logger("CodedTimeAccumulator-" + serialNumber);
	}

	final public int getLastRawValue()
	{
		synchronized (_state)
		{
			return _state.lastRawValue;
		}
	}

	/**
	 * Gets the time computed based on successive code value deltas and a correction to handle clock differences between the sensor
	 * and the local device (phone).
	 * 
	 * @return
	 */
	final public long getAccumulatedTimeMs()
	{
		synchronized (_state)
		{
			return _state.accumFixedMs;
		}
	}

	/**
	 * Adds a raw coded time value received at the given system time.
	 * 
	 * @param rawValue
	 * @param systemTime
	 * @return true if the value produced a valid time delta
	 */
	final public boolean add(int rawValue, long systemTime)
	{
		synchronized (_state)
		{
			final long deltaSystemTimeMs = systemTime - _state.lastSystemTimeMs;
			final boolean tooLongSinceLastValue = (deltaSystemTimeMs > maxGapMs);

			if (!_state.initialized)
			{
				_state.initialized = true;
				_state.lastSystemTimeMs = systemTime;
				_state.lastRawValue = rawValue;
				_state.valid = false;
			}
			else if (_state.lastRawValue == rawValue)
			{
				// ? Should drift be recomputed if there really wasn't a delta ?
				logger.verbose("add ignoring deltaDeviceTimeRawMs 0");
				// lastSystemTimeMs is not advanced, so the next delta spans back to the last
				// change in the raw value.
				_state.valid = false;
			}
			else if (tooLongSinceLastValue)
			{
				logger.error("add tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
				// After a gap longer than maxGapMs, this sample becomes the new baseline and
				// nothing is accumulated.
				_state.lastSystemTimeMs = systemTime;
				_state.lastRawValue = rawValue;
				_state.valid = false;
			}
			else
			{
				// The counter wraps at 16 bits, whatever rolloverRange is. Example: last 65530,
				// new 4 gives 10 ticks. With rolloverRange 1024, 512 ticks gives 500 ms.
				final int deltaTicks = (rawValue - _state.lastRawValue) & 0xFFFF;
				final long deltaDeviceTimeRawMs = Math.round((deltaTicks * 1000.0) / rolloverRange);
				final long deltaDeltasMs = deltaDeviceTimeRawMs - deltaSystemTimeMs;

				// A device delta more than 10 s off the system delta rebaselines instead of
				// accumulating.
				if (Math.abs(deltaDeltasMs) > 10 * 1000)
				{
					logger.error("add deltaDeltasMs too big ", Math.abs(deltaDeltasMs));
					_state.lastSystemTimeMs = systemTime;
					_state.lastRawValue = rawValue;
					_state.valid = false;
				}
				else
				{
					// Compute actual trend from successive values.
					final double driftFactor;
					synchronized (_state)
					{
						drift.sysTimeRange.addGap(deltaSystemTimeMs);
						drift.devTimeRange.addGap(deltaDeviceTimeRawMs);

						final long sysTimeRangeMs = drift.sysTimeRange.getSpan();
						final long devTimeRange1Ms = drift.devTimeRange.getSpan();

						// The factor stays 1.0 until the system span reaches minSamples, in ms
						// (one minute by default). Example: a device span of 600600 ms over a
						// system span of 600000 ms gives 1.001, and 1001 ms corrects to 1000.
						driftFactor = (sysTimeRangeMs < drift.minSamples) ? 1.0 : (double) devTimeRange1Ms / (double) sysTimeRangeMs;

						// The drift factor is used to correct for device clock drift in case the device's clock is running noticably
						// faster or slower than the system's.
						_state.deltaFixedMs = (long) (deltaDeviceTimeRawMs / driftFactor);
						_state.accumFixedMs += _state.deltaFixedMs;

						logger.verbose("addDeltas deltaSysTimeMs=" + deltaSystemTimeMs,
									   "deltaDevTimeRawMs=" + deltaDeviceTimeRawMs,
									   "deltaDevTimeFixedMs=" + _state.deltaFixedMs,
									   "accumDevTimeFixedMs=" + _state.accumFixedMs,
									   "sysTimeRangeMs=" + drift.sysTimeRange.getSpan(),
									   "devTimeRange2Ms=" + drift.devTimeRange.getSpan(),
									   "driftFactor=" + driftFactor);
					}

					_state.lastSystemTimeMs = systemTime;
					_state.lastRawValue = rawValue;
					_state.valid = true;
				}
			}

			return _state.valid;
		}
	}
}
