/*
 * Pairs two ten-minute moving windows with a one-minute minimum span, which CodedTimeAccumulator
 * checks before applying drift correction.
 */
package unnamed;

public final class DriftModel
{
	final long minSamples;
	final MovingAverage sysTimeRange, devTimeRange;

	public DriftModel()
	{
		this(Duration.fromMinutes(1.0), Duration.fromMinutes(10.0));
	}

	private DriftModel(final Duration minSpan, final Duration window)
	{
		minSamples = minSpan.millis;
		sysTimeRange = new MovingAverage(window);
		devTimeRange = new MovingAverage(window);
	}
}
