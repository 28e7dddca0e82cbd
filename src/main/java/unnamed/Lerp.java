/*
 * Fractions are not clamped; the int form rounds the step, e.g. lerp(0, 10, 0.25f) gives 3.
 */
package unnamed;

/**
 * Linear interpolation between a start and an end value by a fraction in 0..1.
 */
final class Lerp {

	static int lerp(int start, int end, float fraction) {
		return start + Math.round(fraction * (end - start));
	}

	static float lerp(float start, float end, float fraction) {
		return start + fraction * (end - start);
	}
}
