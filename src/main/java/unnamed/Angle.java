/*
 * Immutable angle held in degrees. It is built through static factories from plain degrees or from
 * a road-style grade percentage, and printed with two decimals plus a unit suffix.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DecimalFormat;

public final class Angle {
	private static final double SCALE_FACTOR = Math.pow(2,31) / 180.0;
    private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
    public static final Angle ZERO = new Angle(0);

    private final double degrees;

    private Angle(final double degrees) {
        this.degrees = degrees;
    }

    @Override
    public
    @NonNull
    String toString() {
        return FORMAT.format(degrees) + " deg";
    }

    public static Angle ofDegrees(final double degrees) {
        return new Angle(degrees);
    }

    /**Grade Percent is NOT equivalent to Degrees */
    public static Angle fromGradePercent(double grade) {
        // A grade is rise over run times 100, so its arctangent in radians is scaled by 180/π; for
        // example 100 percent gives atan(1) = π/4, which is 45 degrees.
        return new Angle(Math.atan(grade / 100D) * 360D / (2D * Math.PI));
    }

	@Override
	public 
	boolean equals(@Nullable final Object o) {
		return (this == o) || ((o != null) && (getClass() == o.getClass()) && (Double.doubleToLongBits(degrees) == Double.doubleToLongBits(((Angle)o).degrees)));
	}

	@Override
	public
	int hashCode() {
		final long t = Double.doubleToLongBits(degrees);
		return ( (int)(t ^ t >>> 32)) + 31;
	}
}
