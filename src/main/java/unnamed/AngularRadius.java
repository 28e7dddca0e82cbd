/*
 * Immutable radius derived from a distance, with value equality on the exact bit pattern of the
 * double.
 */
package unnamed;

import androidx.annotation.Nullable;

import java.text.DecimalFormat;

public final class AngularRadius {

	private static final DecimalFormat FORMAT = new DecimalFormat("#.00");

	final double radius;

	private AngularRadius(double radius) {
		this.radius = radius;
	}

	public static AngularRadius fromDistance(final Distance distance) {
		// Dividing by 2π treats the distance as a circumference: 10 meters gives about 1.59 meters
		// of radius.
		final double angular = distance.meters / 6.283185307179586D;
		return new AngularRadius(angular);
	}
	@Override
	public String toString() {
		return FORMAT.format(radius) + " meters (radius)";
	}

	@Override
	public 
	boolean equals(@Nullable final Object o) {
		return (this == o) || ((o != null) && (getClass() == o.getClass()) && (Double.doubleToLongBits(radius) == Double.doubleToLongBits(((AngularRadius)o).radius)));
	}

	@Override
	public
	int hashCode() {
		final long t = Double.doubleToLongBits(radius);
		return ( (int)(t ^ t >>> 32)) + 31;
	}
}
