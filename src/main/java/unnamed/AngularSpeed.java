/*
 * Immutable rotational speed in revolutions per minute, with a shared zero constant, a
 * strictly-positive check and two-decimal text output.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DecimalFormat;

public final class AngularSpeed {
    private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
    public static final AngularSpeed ZERO = AngularSpeed.ofRpm(0D);

    public final double rpm;

    private AngularSpeed(final double rpm) {
        this.rpm = rpm;
    }

    public boolean isPositive() {
        // Zero, negative values and NaN all return false, since any comparison with NaN is false.
        return rpm > 0;
    }

    @Override
    public
    @NonNull
    String toString() {
        return FORMAT.format(rpm) + " rpm";
    }

    public static AngularSpeed ofRpm(final double rpm) {
        return new AngularSpeed(rpm);
    }

	@Override
	public 
	boolean equals(@Nullable final Object o) {
		// Comparing doubleToLongBits makes NaN equal to itself and keeps 0.0 and -0.0 distinct,
		// which matches the hash below.
		return (this == o) || ((o != null) && (getClass() == o.getClass()) && (Double.doubleToLongBits(rpm) == Double.doubleToLongBits(((AngularSpeed)o).rpm)));
	}

	@Override
	public
	int hashCode() {
		final long t = Double.doubleToLongBits(rpm);
		return ( (int)(t ^ t >>> 32)) + 31;
	}
}
