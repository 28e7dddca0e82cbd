/*
 * Tracks a wrapping sensor counter. update masks the difference from the previous raw reading with
 * the rollover value to get a non-negative delta, adds it to totalDelta and records when the
 * counter last moved.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;

// ================================================================================
public final class CodedValueAccumulator
{
	/**
	 * Each allowed rollover is an all-ones mask of 8, 16, 24 or 32 bits, which update relies on to
	 * wrap negative differences.
	 */
	private static final Collection<Long> VALID_ROLLOVERS = Arrays.asList(255L, 0xFFFFl, 0xFFFFFFl, 0xFFFFFFFFl);

	public long delta;
	public long totalDelta;
	public long rawValue;
	private long offset;
	public long latestTime;
	public long lastChangeTime;
	private final long rollover;

	public CodedValueAccumulator(long initValue, long offset, long rollover)
	{
		if (initValue == -1)
		{
			// -1 marks an unknown start value and is treated as zero.
			initValue = 0l;
		}
		else if (initValue < 0)
		{
			throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
		}

		if (VALID_ROLLOVERS.contains(rollover) == false)
		{
			throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
		}

		if (rollover != -1 && initValue > rollover)
		{
			throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + initValue + " " +
											   rollover);
		}

		this.totalDelta = 0;
		this.rawValue = initValue;

		this.offset = offset;
		this.latestTime = offset;
		this.lastChangeTime = offset;

		this.rollover = rollover;
	}

	public final long getValue()
	{
		return this.latestTime - this.offset;
	}

	public final boolean update(long rawValue, long time)
	{
		// With rollover 255, moving from 250 to 4 gives (4 - 250) & 0xFF = 10.
		this.delta = (rawValue - this.rawValue) & this.rollover;
		this.totalDelta += this.delta;

		if (this.delta > 0)
		{
			this.lastChangeTime = time;
		}

		this.rawValue = rawValue;
		this.latestTime = time;
		// An unchanged raw value gives delta 0, returns false and leaves lastChangeTime as it was.
		final boolean isValid = (this.delta != 0);
		return isValid;
	}
}
