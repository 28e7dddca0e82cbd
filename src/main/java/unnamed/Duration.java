package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * <p>A span of time [ms].
 * Allows getting seconds value.</p>
 * <p>
 * This class is immutable and thread safe.
 */
public final class Duration {

	/**
	 * Zero.
	 */
	public static final Duration ZERO = fromMillisRaw (0l);

	/**
	 * Duration value encoding the maximum possible duration value this class can represent.
	 * This value can be used to perform comparison operations. 
	 */
	public static final Duration MAX = fromMillisRaw (Long.MAX_VALUE);

    /**
     * Order matters here. HOUR reads MINUTE.millis and DAY reads HOUR.millis, so moving a line
     * above the one it depends on gives a NullPointerException during class loading.
     */
    public static final Duration SECOND = Duration.fromSeconds (1d);
    public static final Duration MINUTE = Duration.fromMillis (1000l * 60l);
    public static final Duration HOUR = Duration.fromMillis (MINUTE.millis * 60l);
    public static final Duration DAY = Duration.fromMillis (HOUR.millis * 24l);

	/**
	 * Duration, in milliseconds, technically, "quantity of time".
	 */
	public final long millis;

	// Text representation of this instance. 
	private final String text;

	private Duration(final long millis) {
		super();
		// The sign is dropped, so fromMillis(-1500) stores 1500.
		this.millis = Math.abs (millis);
		long millisRemaining = Math.abs (this.millis);
		final StringBuilder builder = new StringBuilder();
		// Literal values: the constants above are built with this constructor.
		if (millisRemaining >= 3600000l) {
			final long h = millisRemaining / 3600000l;
			millisRemaining = millisRemaining % 3600000l;
			builder.append (h).append ("h");
		}
		if (millisRemaining >= 60000l) { // This is not an if/else, this MUST only be an if!
			final long m = millisRemaining / 60000l;
			millisRemaining = millisRemaining % 60000l;
			builder.append (m).append ("m");
		}
		if (millisRemaining >= 1000l) {
			final long s = millisRemaining / 1000l;
			millisRemaining = millisRemaining % 1000l;
			builder.append (s).append ("s");
		}

		// Milliseconds appear when non-zero or when nothing else was written. So 0 gives "0ms",
		// 60000 gives "1m", and 3,723,456 gives "1h2m3s456ms".
		if ((millisRemaining) > 0 || (builder.length() == 0)) {
			builder.append (millisRemaining).append ("ms");
		}
		this.text = builder.toString().trim();
	}

	public final double getSeconds() {
		return (millis) / 1000.0;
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
		final Duration other = (Duration) obj;
		if (millis != other.millis) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		return 31 + (int) (millis ^ (millis >>> 32));
	}

	@Override
	public final String toString() {
		return text;
	}

	/**
	 * @param start Start.
	 * @param end End.
	 * @return The time {@link Duration} between {@code start} and {@code end}.
	 */
	public static Duration between (Timestamp2 start, Timestamp2 end) {
		// Argument order does not matter because the difference is made positive.
		return Duration.fromMillisRaw (Math.abs (start.millis - end.millis));
	}

	/**
	 * Formats the given duration in milliseconds according to the given pattern.
	 * 
	 * @param start Duration in milliseconds.
	 * 
	 * @param pattern Pattern String. Supported tokens ("codes") are:
	 * <ul>
	 * <li>[D]: days
	 * <li>[HH]/[H]: total hours, zero padded / non padded
	 * <li>[hh]/[h]: hours of day, zero padded / non padded
	 * <li>[MM]/[M]: total minutes, zero padded / non padded
	 * <li>[mm]/[m]: minutes of hour, zero padded / non padded
	 * <li>[SS]/[S]: total seconds, zero padded / non padded
	 * <li>[ss]/[s]: seconds of minute, zero padded / non padded
	 * <li>[xxx]: milliseconds, three digits
	 * <li>[xx]: hundredths of second, two digits
	 * <li>[x]: tenths of second
	 * </ul>
	 * 
	 * @return Formatted duration text.
     */
    public static String format (final long start, final String pattern) {

        final long millis = start;
        // For 3,723,456 ms: [D] 0, [H] 1, [M] 62, [mm] 02, [S] 3723, [ss] 03, [xxx] 456, [xx] 45,
        // [x] 4.
        final long days = TimeUnit.MILLISECONDS.toDays (millis);
        final long zeroPaddedHours = TimeUnit.MILLISECONDS.toHours (millis);
        final long hours = TimeUnit.MILLISECONDS.toHours (millis) % 24;
        final long zeroPaddedMinutes = TimeUnit.MILLISECONDS.toMinutes (millis);
        final long minutes = TimeUnit.MILLISECONDS.toMinutes (millis) % 60;
        final long zeroPaddedSeconds = TimeUnit.MILLISECONDS.toSeconds (millis);
        final long seconds = TimeUnit.MILLISECONDS.toSeconds (millis) % 60;
        final long millisecondsDigits = millis % 1000;
        final long hundredthsOfSecond = (millis % 1000) / 10;
        final long tenthsOfSecond = (millis % 1000) / 100;

		// Tokens are bracketed and replaced only by digits, so "[H]" never matches inside "[HH]"
		// and a replacement cannot create a new token. Text outside tokens passes through
		// unchanged.
		return pattern.replace ("[D]", String.valueOf (days))
				.replace ("[HH]", twoDigits (zeroPaddedHours))
				.replace ("[H]", String.valueOf (zeroPaddedHours))
				.replace ("[hh]", twoDigits (hours))
				.replace ("[h]", String.valueOf (hours))
				.replace ("[MM]", twoDigits (zeroPaddedMinutes))
				.replace ("[M]", String.valueOf (zeroPaddedMinutes))
				.replace ("[mm]", twoDigits (minutes))
				.replace ("[m]", String.valueOf (minutes))
				.replace ("[SS]", twoDigits (zeroPaddedSeconds))
				.replace ("[S]", String.valueOf (zeroPaddedSeconds))
				.replace ("[ss]", twoDigits (seconds))
				.replace ("[s]", String.valueOf (seconds))
				.replace ("[xxx]", millisecondsDigits < 10? "00"
						+ millisecondsDigits
						: millisecondsDigits < 100? "0" + millisecondsDigits
								: String.valueOf (millisecondsDigits))
				.replace ("[xx]", twoDigits (hundredthsOfSecond))
				.replace ("[x]", String.valueOf (tenthsOfSecond));

	}

    private static String twoDigits (final long n) {
        // Pads to at least two digits only, so 125 total minutes prints "125".
        return (n < 10) ? ("0" + n) : String.valueOf (n);
    }

    /**
     * @param millis Duration in milliseconds.
     * @return A new {@link Duration} instance.
     */
    public static Duration fromMillis (final long millis) {
        return new Duration (millis);
    }
    
    /**
     * @param minutes Duration in minutes.
     * @return A new {@link Duration} instance.
     */
    public static Duration fromMinutes (final double minutes) {
        // The product is truncated toward zero: 1.5 minutes is 90000 ms, and 0.00001 minutes is 0
        // ms.
        return new Duration ((long) (minutes * Duration.MINUTE.millis));
    }

    /**
     * Same as fromMillis; ZERO, MAX and between use this name.
     */
    public static Duration fromMillisRaw (final long millis) {
        return new Duration (millis);
    }

    /**
     * Constructs a {@link Duration} instance from a Duration
     * value in seconds.
     *
     * @param s Seconds
     * @return A new Duration instance
     */
    public static Duration fromSeconds (final double s) {
        // Truncated toward zero, so 1.9999 s becomes 1999 ms.
        return new Duration ((long) (s * 1000l));
    }

    /**
     * Get a monotonically increasing time stamp.
     */
    public static long monotonicMillis() {
        // System.nanoTime has an arbitrary origin. These values only mean something as differences
        // within one JVM and cannot be mixed with epoch millis.
        return System.nanoTime() / 1_000_000;
    }

    /**
     * Check elapsed time.
     * @param upTimeMs The up time value that will be elapsed.
     * @param duration The duration to check. Numbers less than 0 will return true.
     * @return True if the requested duration has elapsed, otherwise false.
     */
    public static boolean hasElapsed (
            final long upTimeMs,
            final long duration) {
        // millisSince never returns less than zero, so a duration of zero or below always gives
        // true.
        return Duration.millisSince(upTimeMs) >= duration;
    }

    /**
     * Get time elapsed since the previous up time value checkpoint. The returned value
     * can <i>never</i> be negative.
     * @param upTimeMs The previous up time value to compute the elapsed time for.
     * @return The amount of time in milliseconds that has elapsed since the previous
     * up time value checkpoint.
     * @throws IllegalArgumentException the previous up time value cannot be
     * in the future.
     */
    public static long millisSince(
            final long upTimeMs)
            throws IllegalArgumentException {

        // upTimeMs must come from monotonicMillis, because other clocks have different origins.
        final long currentUpTimeMs = Duration.monotonicMillis();
        // The previous up time value must not be in the future.
        if (upTimeMs > currentUpTimeMs) {
            throw new IllegalArgumentException(
                    "upTimeMs=" + currentUpTimeMs
                    + " previousUpTimeMs=" + upTimeMs);
        }
        return currentUpTimeMs - upTimeMs;
    }

}
