/*
 * Wraps a torque value and prints it with the shared "#.00" DecimalFormat plus "Nm", using the
 * default locale's separator: 1.5 prints "1.50Nm", and 0.5 prints ".50Nm", since "#" makes the
 * integer digit optional.
 */
package unnamed;

import java.text.DecimalFormat;

/**
 * Torque in newton metres. Objects of this class are immutable.
 */
public final class Torque {

	private static final DecimalFormat formatter = new DecimalFormat ("#.00");

	public final double newtonMeters;

	private Torque(final double newtonMeters) {
		this.newtonMeters = newtonMeters;
	}

	public static Torque fromNewtonMeters(final double newtonMeters) {
		return new Torque (newtonMeters);
	}

	@Override
	public final String toString() {
		return formatter.format (newtonMeters) + "Nm";
	}
}
