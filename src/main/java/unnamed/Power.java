package unnamed;

import java.text.DecimalFormat;

/**
 * Power is the time rate of energy transfer. The SI unit of power is the watt, equal to 1 joule per second.
 * 
 */

public final class Power {

	/**
	 * Formatter.
	 */
	private static final DecimalFormat formatter = new DecimalFormat ("#.00");

	/**
	 * Power in watts.
	 */
	public final double watts;

	/**
	 * Only reachable through the factories, so the value is always in watts.
	 */
	private Power(final double watts) {
		this.watts = watts;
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
		
		final Power other = (Power) obj;
		// Bit comparison makes NaN equal to NaN and 0.0 differ from -0.0, the same as the hash.
		if (Double.doubleToLongBits (watts) != Double.doubleToLongBits (other.watts)) {
			return false;
		}
		
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		final long temp = Double.doubleToLongBits (watts);
		
		result = prime * result + (int) (temp ^ (temp >>> 32));
		
		return result;
	}

	@Override
	public final String toString() {
		return formatter.format (watts)+" watts";
	}

	/**
	 * @param watts A double value
	 * @return Result {@link Power} instance
	 */
	public static Power fromWatts(final double watts) {
		return new Power(watts);
	}

	
	/**
	 * Mechanical power = (angular velocity) * (torque), converted to Watts.
	 * 
	 * @param torque Torque
	 * @param angularSpeed Angular speed in rpm
	 * @return Result {@link Power} instance
	 */
	public static Power fromTorqueAndSpeed(final Torque torque, final AngularSpeed angularSpeed) {

        // rpm * PI / 30 converts to rad/s. 10 N·m at 3000 rpm is 314.16 rad/s, about 3141.6 W.
        double watts = torque.newtonMeters * (angularSpeed.rpm * Math.PI / 30.0);
		
		return fromWatts(watts);
	}
}
