/*
 * Clamping helper; NaN passes through, since min and max return NaN.
 */
package unnamed;

final class MathUtil {

	/**
	 * Limits the value to 0..1.
	 */
	static float clamp01(float value) {
		return Math.max(0f, Math.min(1f, value));
	}
}
