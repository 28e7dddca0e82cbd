package unnamed;

import android.graphics.Color;

/**
 * Computes a running smoothness score and maps values onto display colours.
 */
public abstract class RunningSmoothnessCalculator {
	private final static Logger logger = new Logger("RunningSmoothnessCalculator");

	private final static double[] STOPS = new double[] { 0, 0.5D, 1.0D };
	private final static ColorStop[] COLORS = new ColorStop[] { new ColorStop(255, 0, 0), // red
			new ColorStop(0, 191, 243), // light blue
			new ColorStop(0, 140, 42) // green
	};

	/**
	 * @return smoothness in the range 50..150, or -1 if the speed is outside 1.5..9.0
	 */
	static double calculateSmoothness(double motionX, double motionY, double motionZ, double speedMps) {
		// Example: speed 3 m/s puts the line at 46.9. A stdDev of 46.9 gives delta 0, error 0.5,
		// smoothness 100. Delta -20 or lower gives 150, and +20 or higher gives 50.
		logger.debug("calculateSmoothness x=", motionX, "y=", motionY, "z=", motionZ, "spd=", speedMps);
		if (speedMps < 1.5D || speedMps > 9.0D) {
			logger.warn("calculateSmoothness invalid speed", speedMps, "expect", 1.5D, "to", 9.0D);
			return -1;
		}
		// A negative sum gives NaN, which passes both clamps and is returned.
		final double stdDev = Math.sqrt(motionX + motionY + motionZ);

		final double originLine = (7.5 * speedMps) + 24.4;
		final double delta = stdDev - originLine;

		final double maxDelta = 20;
		double smoothnessError = 1 - (delta - -maxDelta) / (maxDelta * 2);
		if (smoothnessError < 0) {
			smoothnessError = 0;
		}
		if (smoothnessError > 1) {
			smoothnessError = 1;
		}
		final double smoothness = (50 + 100 * smoothnessError);
		logger.debug("calculateSmoothness smoothnessFraction=", smoothnessError, "smoothness=", smoothness);
		return smoothness;
	}

	/**
	 * maps the range 60..120 linearly onto the colour stops
	 */
	public static int speedToColor(double speedKph) {
		final double lo = 60;
		final double hi = 120;
		// Example: 75 maps to 0.25, halfway between red and light blue, giving (127, 95, 121)
		// after the int casts truncate.
		final double value = Math.min(Math.max((speedKph - lo) / (hi - lo), 0), 1);

		final ColorStop[] colorsCopy = COLORS;
		final double[] stopsCopy = STOPS;

		ColorStop answer = null;
		ColorStop left = null;
		ColorStop right = null;
		double leftProgress = 0;
		for (int i = 0; i < stopsCopy.length; i++) {
			final double x = stopsCopy[i];
			if (value <= x) {
				// if we're left of the first stop, always use the first color
				if (i == 0) {
					answer = colorsCopy[0];
					break;
				}
				// otherwise, compare i with previous
				left = colorsCopy[i - 1];
				right = colorsCopy[i];
				leftProgress = (value - stopsCopy[i - 1]) / (x - stopsCopy[i - 1]);
				break;
			}
		}

		// Clamped values always match a stop; only NaN input reaches here, and it gets the last
		// colour.
		if (answer == null) {
			// if no stop matched, use the last color
			if (right == null) {
				answer = colorsCopy[colorsCopy.length - 1];
			} else {
				final int r1 = right.red;
				final int r0 = left.red;
				final int red = (int) (r0 + (r1 - r0) * leftProgress);

				final int g1 = right.green;
				final int g0 = left.green;
				final int green = (int) (g0 + (g1 - g0) * leftProgress);

				final int b1 = right.blue;
				final int b0 = left.blue;
				final int blue = (int) (b0 + (b1 - b0) * leftProgress);

				answer = new ColorStop(red, green, blue);
			}
		}
		return Color.rgb(answer.red, answer.green, answer.blue);
	}

	static final class ColorStop {
		public ColorStop(int red2, int green2, int blue2) {
			red = red2;
			green = green2;
			blue = blue2;
		}

		final int red;
		final int green;
		final int blue;
	}
}
