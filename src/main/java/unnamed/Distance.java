/*
 * Immutable length in meters, created through unit-specific factories, compared and equated by
 * exact double value, and printed with two fixed decimals.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DecimalFormat;

public final class Distance implements Comparable {
    public final static Distance ZERO = Distance.ofMeters(0D);
    private static final DecimalFormat FORMAT_ONE_DECIMAL = new DecimalFormat("##.#");
    private static final DecimalFormat FORMAT_TWO_DECIMAL = new DecimalFormat("##.##");
    private static final DecimalFormat FORMAT_FIXED_TWO = new DecimalFormat("#.00");
    private static final DecimalFormat FORMAT_THREE_DECIMAL = new DecimalFormat("##.###");

    public final double meters;

    private Distance(final double meters) {
        this.meters = meters;
    }

    @Override
    public
    @NonNull
    String toString() {
        return FORMAT_FIXED_TWO.format(meters) + " meters";
    }

    public static Distance ofMeters(final double meters) {
        return new Distance(meters);
    }

    public static Distance ofMetreValue(final double metresLike) {
        return new Distance(metresLike);
    }

    public static Distance ofMillimeters(final double mm) {
        // Millimeters are divided by a thousand, so 1500 mm becomes 1.5 meters.
        return new Distance(mm / 1_000D);
    }

    public static Distance ofCentimeters(final double cm) {
        return new Distance(cm / 1_000D);
    }

	@Override
	public 
	boolean equals(@Nullable final Object o) {
		// Equality on doubleToLongBits treats NaN as equal to itself and 0.0 as unequal to -0.0,
		// which agrees with the hash and with Double.compare in compareTo.
		return (this == o) || ((o != null) && (getClass() == o.getClass()) && (Double.doubleToLongBits(meters) == Double.doubleToLongBits(((Distance)o).meters)));
	}

	@Override
	public
	int hashCode() {
		final long t = Double.doubleToLongBits(meters);
		return ( (int)(t ^ t >>> 32)) + 31;
	}

	@Override
	public int compareTo(final Object another) {
		// This is a raw Comparable: any argument that is not a Distance throws ClassCastException,
		// and null throws NullPointerException.
		return Double.compare(meters, ((Distance)another).meters);
	}
}
