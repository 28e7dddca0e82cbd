package unnamed;

import java.text.DecimalFormat;

/**
 * <p>
 * In physics, a force is any influence that causes an object
 * to undergo a certain change, either concerning its movement,
 * direction, or geometrical construction.
 * <p>
 * Objects of this class are immutable.
 * <p>
 * The SI unit of measurement for force is the newton (symbol N): 
 * 1 N = 1 kilogram * meter/ second^2.
 */
public final class Force {

	/**
	 * Formatter
	 */
	private static final DecimalFormat formatter = new DecimalFormat ("#.00");

	/**
	 * Newtons.
	 */
	private final double newtons;

	/**
	 * Private; fromNewtons is the only way in, so the stored unit is always newtons.
	 */
	private Force(final double newtons) {
		super();
		this.newtons = newtons;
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
		
		final Force other = (Force) obj;
		// Bit comparison treats NaN as equal to itself and 0.0 as unequal to -0.0, consistent with
		// hashCode.
		if (Double.doubleToLongBits (newtons) != Double.doubleToLongBits (other.newtons)) {
			return false;
		}
		
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		final long temp = Double.doubleToLongBits (newtons);
		
		result = prime * result + (int) (temp ^ (temp >>> 32));
		
		return result;
	}

	@Override
	public final String toString() {
		// The "#.00" pattern drops a leading zero, so 0.25 N prints ".25 N".
		return formatter.format (newtons)+" N";
	}

	/**
	 * @param newtons A double value
	 * @return Result {@link Force} instance
	 */
	public static Force fromNewtons(final double newtons) {
		return new Force(newtons);
	}
}
