package unnamed;

import java.text.DecimalFormat;

/**
 * Speed is the scalar magnitude of velocity; a measure of
 * how fast an object travels.
 * <p>
 * Objects of this class are immutable.
 * <p>
 * The value is always stored in meters per second.
 *
 */
public final class Speed implements Comparable {

    /**
     * Shared constant. It is declared before formatter, which works because the constructor never
     * touches formatter.
     */
    public static final Speed ZERO = fromMetersPerSecond (0d);

    /**
     * Formatter.
     */
    private static final DecimalFormat formatter = new DecimalFormat ("#.00");

    public final double metersPerSecond;

    private Speed(final double metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    /**
     * Gets the value of speed using kilometers per hour.
     * 
     * @return This object's speed value in kilometers per hour.
     */
    public final double getKilometersPerHour() {
        // 10 m/s is 36 km/h.
        return metersPerSecond * 3.6d;
    }

    /**
     * A non-Speed argument throws ClassCastException. Double.compare agrees with equals on NaN and
     * on 0.0 versus -0.0.
     */
    @Override
    public final int compareTo (final Object obj) {
        final Speed s2 = (Speed) obj;
        return Double.compare (metersPerSecond, s2.metersPerSecond);
    }

    @Override
    public final boolean equals (final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Speed other = (Speed) obj;
        if (Double.doubleToLongBits (metersPerSecond) != Double.doubleToLongBits (other.metersPerSecond)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        final long temp = Double.doubleToLongBits (metersPerSecond);

        result = prime * result + (int) (temp ^ (temp >>> 32));

        return result;
    }

    @Override
    public final String toString() {
        return formatter.format (metersPerSecond)+" mps";
    }

    /**
     * 
     * @param kph Speed in kilometers per hour.
     * @return Speed value in meters per second.
     */
    @Deprecated
    public static double kphToMps(final double kph) {
        return kph / 3.6;
    }

    /**
     * Factory method.
     * 
     * @param rotations The rotation rate.
     * @param radius The radius of the object being rotated.
     * @return A new {@link Speed} instance.
     */
    public static Speed fromRotationalSpeed(final AngularSpeed rotations, final AngularRadius radius) {

        // Circumference (2 * PI * r) covered once per rotation.
        double speedMetersPerSecond = (Distance.ofMeters (2 * Math.PI * radius.radius).meters
                * rotations.rpm)
                / 60.0;

        // rpm / 60 turns the per-minute distance into per second. r = 0.3 m at 600 rpm gives 1.885
        // m * 600 / 60, about 18.85 m/s.
        return new Speed (speedMetersPerSecond);
    }

    /**
     * 
     * @param kph Speed in kilometers per hour.
     * @return New {@link Speed} instance.
     */
    public static Speed fromKilometersPerHour(final double kph) {
        // Still depends on the deprecated kphToMps; 36 km/h becomes 10 m/s.
        return new Speed (kphToMps (kph));
    }

    public static Speed defaultSpeed() {
        // A new 10 m/s (36 km/h) instance on every call, unlike ZERO, which is shared.
        return new Speed (10.0);
    }

    /**
     * 
     * @param mps Speed in meters per second.
     * @return New {@link Speed} instance.
     */
    public static Speed fromMetersPerSecond(final double mps) {
        return new Speed (mps);
    }

    /**
     * 
     * @param mps Speed in meters per second.
     * @return New {@link Speed} object.
     */
    public static Speed fromMps(final double mps) {
        // Short alias; behaves exactly like fromMetersPerSecond.
        return Speed.fromMetersPerSecond (mps);
    }

    /**
     * 
     * @param mps Speed in meters per second.
     * @return Speed in kilometers per hour.
     */
    public static double mpsToKph(final double mps) {
        return mps * 3.6;
    }

}
