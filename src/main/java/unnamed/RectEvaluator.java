/*
 * Interpolates Rect values for Android property animation by moving each edge linearly from the
 * start rect toward the end rect by the given fraction.
 */
package unnamed;

import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class RectEvaluator implements TypeEvaluator {
	private Rect cachedRect;

	@Override public final Object evaluate(float fraction, Object startValue, Object endValue) {
		final Rect start = (Rect) startValue, end = (Rect) endValue;
		// Each edge adds the scaled difference, truncated toward zero. For example, left going
		// from 0 to 10 at fraction 0.55 gives 5, and going from 10 to 0 gives 10 + (int)(-5.5) =
		// 5.
		final int left = start.left + (int) ((end.left - start.left) * fraction);
		final int top = start.top + (int) ((end.top - start.top) * fraction);
		final int right = start.right + (int) ((end.right - start.right) * fraction);
		final int bottom = start.bottom + (int) ((end.bottom - start.bottom) * fraction);

		if (cachedRect == null) return new Rect(left, top, right, bottom);
		cachedRect.set(left, top, right, bottom);
		return cachedRect;
	}

	public RectEvaluator() {}
}
