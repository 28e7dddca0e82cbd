/*
 * Turns a 16-bit sensor timestamp that counts 1024 ticks per second into a device time in system
 * milliseconds. The first update, and any update after more than 64 s without one, anchors the
 * device time to the system time. Later updates add the wrapped tick difference to a running total
 * and derive the time from that total.
 */
package unnamed;

public final class WFTimestamp3
{
	private long startTimeMs;
	private long accumulatedTicks = 0;
	private long baseTimeMs = 0;
	public long currentDeviceTimeMs = 0;
	private int lastRawValue = 0;
	private long lastSystemTimeMs = 0;
	private long overflowCount = 0;
	public long deltaMs;
	private boolean firstSample = true;

	/**
	 * A 16-bit counter at 1024 ticks per second wraps every 65536 / 1024 = 64 s, so longer gaps
	 * cannot be measured and force a reset.
	 */
	private final int maxGapMs = 64000;
	private final int rolloverRange = 1024;
	private final Logger logger;

	public WFTimestamp3(String serialNumber)
	{
		logger = new Logger("WFTimestamp3-" + serialNumber);
	}

	/**
	 * @param rawValue
	 * @param systemTime
	 * @return an indication of whether the value has changed
	 */
	final public boolean update(int rawValue, long systemTime)
	{
		boolean valueChanged = true;

		final long deltaSystemTimeMs = systemTime - this.lastSystemTimeMs;
		final boolean firstSinceTimeout = (this.startTimeMs == 0);
		final boolean tooLongSinceLastValue = (deltaSystemTimeMs > this.maxGapMs);

		if (firstSinceTimeout || tooLongSinceLastValue)
		{
			this.baseTimeMs = systemTime;
			this.currentDeviceTimeMs = systemTime;
			this.accumulatedTicks = 0;
			this.lastRawValue = 0;
			this.firstSample = true;
			// Counts resets, including the very first update.
			this.overflowCount++;

			if (firstSinceTimeout)
			{
				this.startTimeMs = systemTime;
			}

			if (tooLongSinceLastValue)
			{
				logger.warn("updateTimestamp tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
			}
		}
		else
		{
			// Masking handles wraparound: going from 65500 to 100 gives 136 ticks, about 133 ms.
			final int deltaTicks = (rawValue - this.lastRawValue) & 0xFFFF;
			final long deltaTimeMs = Math.round((deltaTicks * 1000.0) / this.rolloverRange);
			this.accumulatedTicks += deltaTicks;
			// Time comes from the tick total, so rounding errors do not build up across updates.
			final long newTimeMs = Math.round(((double) this.accumulatedTicks * 1000.0) / this.rolloverRange);
			final long newAbsoluteTimeMs = this.baseTimeMs + newTimeMs;

			this.deltaMs = newAbsoluteTimeMs - this.currentDeviceTimeMs;
			this.currentDeviceTimeMs = newAbsoluteTimeMs;
			this.firstSample = false;
		}

		// A reset has just zeroed lastRawValue, so after one the result is true unless the raw
		// value is 0.
		valueChanged = (rawValue == this.lastRawValue) ? false : true;
		this.lastSystemTimeMs = systemTime;
		this.lastRawValue = rawValue;

		return valueChanged;
	}

	@Override
	final public String toString()
	{
		return "WFTimestamp3 [currentDeviceTimeMs=" + this.currentDeviceTimeMs + ", overflowCount=" + this.overflowCount + "]";
	}
}
