package unnamed;

import java.text.DecimalFormat;

/**
 * The amount unit is whatever the caller measures; the rate is always stored per second.
 */
public final class FlowRate {

	public static final FlowRate ZERO = new FlowRate (0.0d);
	
	/**
	 * Formatter.
	 */
	private static final DecimalFormat formatter = new DecimalFormat ("#.00");

	/**
	 * Flow rate, in units per second.
	 */
	private final double perSecond;

	private FlowRate(final double perSecond) {
		this.perSecond = perSecond;
	}

	public final double getPerMinute() {
		return perSecond * 60d;
	}

	@Override
	public final boolean equals (final Object obj) {
		if (this == obj)
			return true;
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		final FlowRate other = (FlowRate) obj;
		if (Double.doubleToLongBits (perSecond) != Double.doubleToLongBits (other.perSecond)) {
			return false;
		}
		
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		final long temp = Double.doubleToLongBits (perSecond);
		
		result = prime * result + (int) (temp ^ (temp >>> 32));
		
		return result;
	}

	@Override
	public final String toString() {
		return formatter.format (perSecond)+"/sec, "+formatter.format (getPerMinute())+"/min";
	}

	/**
	 * Returns a new FlowRate instance.
	 * 
	 * @param perHour the flow rate (an amount) per hour
	 * @return a new FlowRate instance
	 */
	public static FlowRate fromPerHour(final double perHour) {
		// 7200 per hour becomes 2.0 per second, shown as "2.00/sec, 120.00/min".
		return new FlowRate (perHour / 3600.0);
	}

	/**
	 * @param perMin the flow rate per minute
	 * @return a new FlowRate instance
	 */
	public static FlowRate fromPerMinute(final double perMin) {
		return new FlowRate (perMin / 60.0);
	}

	/**
	 * Consecutive flow rates are integrated with the trapezoidal rule.
	 *
	 * @param flowRateNew The newest flow rate value.
	 * @param flowRateOld The previous flow rate value.
	 * @param elapsedMs Time elapsed since previous, in milliseconds.
	 * @return The flow rate integral.
	 */
	public static double integrateStep(
			final double flowRateNew,
			final double flowRateOld,
			final double elapsedMs) {
		
		// Obtain (sample FlowRates) * (elapsed time).
		final double dt = elapsedMs / 1000d;
		
		// Same as dt * (new + old) / 2. With old 2, new 4 and 500 ms this gives 0.5 + 1.0 = 1.5.
		// Rates are per second, and a negative elapsedMs gives a negative result.
		return dt * (flowRateNew - flowRateOld) / 2 // difference
				+ flowRateOld * dt;
	}
}
