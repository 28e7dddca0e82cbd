package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p>
 * Represents a moment in time as the number of milliseconds since the
 * epoch (midnight, January 1, 1970 UTC).
 * <p>
 * This class is immutable.
 */
public class Timestamp2 implements Comparable {

	/**
	 * 4-digit year, 2-digit month, 2-digit day of month, time of day to the second.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

	/**
	 * Milliseconds since epoch.
	 */
	public final long millis;

	@Override
	public int compareTo(final Object obj) {
		final Timestamp2 t = (Timestamp2) obj;
		// Uses explicit comparison rather than subtraction, so far-apart values cannot overflow
		// the int result. A non-Timestamp2 argument throws ClassCastException.
		return millis < t.millis? -1: millis == t.millis? 0: 1;
	}

	private Timestamp2(final long millis) {
		super();
		this.millis = millis;
	}

	public final double getSeconds() {
		// 1500 ms gives 1.5 s.
		return millis / 1000d;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Timestamp2 other = (Timestamp2) obj;
		if (millis != other.millis) {
			return false;
		}
		return true;
	}

	public final String formatWith(final SimpleDateFormat fmt) {
		return fmt.format(new Date(millis));
	}

	/**
	 * Milliseconds elapsed since this timestamp.
	 * (Difference with system time.)
	 * @return Milliseconds elapsed.
	 */
	public final long elapsedMillis() {
		// Based on the wall clock, so the result is negative if this timestamp lies in the future
		// and shifts with system clock changes.
		return System.currentTimeMillis() - millis;
	}

	@Override
	public int hashCode() {
		// Same as 31 * 1 plus the folded high and low halves, so equal millis always give equal
		// hashes.
		return 31 + (int) (millis ^ (millis >>> 32));
	}

	@Override
	public String toString() {
		// Uses the JVM default time zone; Locale.US keeps the digits and separators fixed.
		return formatWith(formatter) + " (" + millis + ")";
	}

	/**
	 * @param millis The number of milliseconds since the epoch.
	 * @return New {@link Timestamp2} instance.
	 */
	public static Timestamp2 fromMillis(final long millis) {
		return new Timestamp2(millis);
	}

	/**
	 * Creates a new instance with the given number of milliseconds since epoch.
	 *
	 * @param millisSinceEpoch Number of milliseconds since epoch.
	 * @return A new {@link Timestamp2} instance initialized with the given
	 * number of milliseconds since epoch.
	 */
	public static Timestamp2 fromEpochMillis(final long millisSinceEpoch) {
		// Identical to fromMillis.
		return new Timestamp2(millisSinceEpoch);
	}

	/**
	 * Seconds since epoch.
	 * 
	 * @param secondsSinceEpoch Number of seconds since epoch.
	 * @return A new {@link Timestamp2} instance initialized with the given
	 * number of seconds since epoch.
     */
    public static Timestamp2 fromSeconds (final long secondsSinceEpoch) {
        // 90 seconds becomes 90000 ms; sub-second precision cannot be expressed here.
        return new Timestamp2 (secondsSinceEpoch * 1000l);
    }

    public static Timestamp2 now() { return new Timestamp2(Timestamp2.currentMillis()); }

	/**
	 * Returns the current time in milliseconds.  Note that
     * while the unit of time of the return value is a millisecond,
     * the granularity of the value depends on the underlying
     * operating system and may be larger.  For example, many
     * operating systems measure time in units of tens of
     * milliseconds
	 * @return the difference, measured in milliseconds, between
     *         the current time and midnight, January 1, 1970 UTC.
	 */
	public static long currentMillis() {
		return System.currentTimeMillis();
	}

}
