package unnamed;

import java.text.DecimalFormat;

/**
 * <p>
 * Pressure (symbol: p or P) is the force applied perpendicular to the
 * surface of an object per unit area over which that force is distributed.
 * Gauge pressure (also spelled gage pressure) is the pressure relative to
 * the local atmospheric or ambient pressure. Pressure is measured in any
 * unit of force divided by any unit of area. The SI unit of pressure is
 * the newton per square metre (N/m2), also called the pascal.
 * <p>
 * Objects of this class are immutable.
 * 
 */

public final class Pressure {

	/**
	 * Formatter.
	 */
	private static final DecimalFormat formatter = new DecimalFormat ("#.00");

	public final double pascals;

	private Pressure(final double pascals) {
		this.pascals = pascals;
	}

	/**
	 * Static so callers can convert raw readings without creating an instance.
	 */
	public static double pascalsToHectopascals(final double pascals) {
		// Plain division with no rounding: 101325 Pa gives 1013.25 hPa.
		return pascals / 100.0;
	}

	public final double getHectopascals() {
		return pascalsToHectopascals (pascals);
	}

	/**
	 * 
	 * @param hpa Pressure value in hectopascals (hPa = 100 Pascals).
	 * @return Result {@link Pressure} instance
	 */
	public static Pressure fromHectopascals(final double hpa) {
		// 1013.25 hPa is stored as 101325.0 Pa; the value is always kept in pascals.
		return new Pressure (hpa * 100.0);
	}

	/**
	 * 
	 * @param pascals Pressure value in pascals.
	 * @return Result {@link Pressure} instance
	 */
	public static Pressure fromPascals(final double pascals) {
		return new Pressure (pascals);
	}

	@Override
	public final String toString() {
		// Prints pascals, not hectopascals, with two decimals, for example "101325.00 N/m2".
		return formatter.format (pascals)+" N/m2";
	}
}
