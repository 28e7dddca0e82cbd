package unnamed;

/** Raw values parsed here. */
public final class ShimanoAdjustment
{
	private final boolean hasAdjustment;
	private final int     current;
	private final int     min;
	private final int     max;

	/**
	 * @param currentRaw range limited number between 0 and 255 (inclusive) not actual values
	 */
	public ShimanoAdjustment(final int currentRaw, final int minRaw, final int maxRaw)
	{
		// Only a raw current of 255 marks no adjustment.
		this.hasAdjustment = (255 != currentRaw);
		// Raw values are offset by 127: raw 127 is 0, raw 130 is +3 and raw 0 is -127.
		this.current = currentRaw - 127;
		this.min = minRaw - 127;
		this.max = maxRaw - 127;
	}

	@Override
	public String toString()
	{
		return "ShimanoAdjustment [hasAdj=" + this.hasAdjustment + ", curr=" + this.current + ", min=" + this.min +
		       ", max=" + this.max + "]";
	}
}
