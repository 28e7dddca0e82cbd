package unnamed;

import java.text.DecimalFormat;

/**
 * <p>Energy (formerly known as work), is the capacity
 * of a physical system to do work. It may exist in potential,
 * kinetic, thermal, electrical, chemical, or various other
 * forms.
 * <p>
 * Objects of this class are immutable.
 * <p>
 * This class is intended to complement the {@link Power} class.
 * 
 * @see Power
 */

public final class Energy {

	/**
	 * Formatter.
	 */
	private static final DecimalFormat formatter = new DecimalFormat("#.00");
	
	/**
	 * Energy, in joules.
	 */
	public final double joules;

	/**
	 * Private; instances come only from the factory methods, so the stored unit is always joules.
	 */
	private Energy(final double joules) {
		super();
		this.joules = joules;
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
		final Energy other = (Energy) obj;
		// Bit comparison makes NaN equal to NaN and 0.0 differ from -0.0, which matches hashCode.
		if (Double.doubleToLongBits (joules) != Double.doubleToLongBits (other.joules)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		final long temp = Double.doubleToLongBits(joules);
		
		result = prime * result + (int) (temp ^ (temp >>> 32));
		
		return result;
	}

	@Override
	public final String toString() {
		// The "#.00" pattern keeps two decimals but drops a leading zero, so 0.5 prints ".50
		// joules".
		return formatter.format(joules)+" joules";
	}

	/**
	 * @param joules Energy in joules, J
	 * @return A new Energy instance
	 */
	public static Energy fromJoules(final double joules) {
		return new Energy(joules);
	}

	/**
	 * @param kj Kilo-joules
	 * @return A new Energy instance
	 */
	public static Energy fromKilojoules(final double kj) {
		// 2.5 kJ becomes 2500.0 J.
		return Energy.fromJoules(1000d * kj);
	}
	
	
}
