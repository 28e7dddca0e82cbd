/*
 * Implements Animator2.AnimatorImpl with a single android.animation.ValueAnimator created in the
 * constructor, and each method forwards to it. Callers set a range, a duration and callbacks, then
 * start it.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.Interpolator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
final class ValueAnimatorCompat extends Animator2.AnimatorImpl {
	private final ValueAnimator animator;
	ValueAnimatorCompat() {
		animator = new ValueAnimator();
	}

	@Override
	public final void start() {
		animator.start();
	}

	@Override
	public final boolean isRunning() {
		return animator.isRunning();
	}

	@Override
	public final void setInterpolator(Interpolator interpolator) {
		animator.setInterpolator(interpolator);
	}

	@Override
	public final void setEndCallback(final EndCallback listener) {
		// Registers an update listener, so listener.onUpdate runs on every animation frame; each
		// call adds another listener rather than replacing one.
		animator.addUpdateListener(
				new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public final void onAnimationUpdate(ValueAnimator animation) {
						listener.onUpdate();
					}
				}
		);
	}

	@Override
	public final void setStartCallback(final StartCallback listener) {
		// Only the end event reaches the listener, as onEnd; ValueAnimator also reports an end
		// after a cancel, so onEnd runs then too.
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public final void onAnimationStart(Animator animator) {

			}

			@Override
			public final void onAnimationEnd(Animator animator) {
				listener.onEnd();
			}

			@Override
			public final void onAnimationCancel(Animator animator) {

			}
		});
	}

	@Override
	public final void setIntRange(int start, int end) {
		// Replaces the animated values with ints; getAnimatedInt depends on this having been the
		// last range set.
		animator.setIntValues(start, end);
	}

	@Override
	public final int getAnimatedInt() {
		// getAnimatedValue returns an Object; the cast only works when it holds an Integer, that
		// is after setIntRange, and throws ClassCastException after setFloatRange.
		return (int) animator.getAnimatedValue();
	}

	@Override
	public final void setFloatRange(float start, float end) {
		animator.setFloatValues(start, end);
	}

	@Override
	public final float getAnimatedFloat() {
		// Likewise needs a Float, so setFloatRange must have set the range.
		return (float) animator.getAnimatedValue();
	}

	@Override
	public final void setDuration(long duration) {
		animator.setDuration(duration);
	}

	@Override
	public final void cancel() {
		animator.cancel();
	}

	@Override
	public final float getAnimatedFraction() {
		return animator.getAnimatedFraction();
	}

	@Override
	public final void end() {
		animator.end();
	}

	@Override
	public final long getDuration() {
		return animator.getDuration();
	}
}
