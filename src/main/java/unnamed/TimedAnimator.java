/*
 * Animates a fraction over time using the main-thread Handler. start records the start time,
 * notifies listeners and posts frameRunnable every 10 ms. Each frame divides elapsed time by
 * duration, clamps the result to 0..1, applies the interpolator and notifies frame listeners, then
 * stops and notifies end once the duration has passed. The int and float ranges are interpolated
 * from that fraction. end jumps to fraction 1, while cancel stops with the fraction left where it
 * was.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;

final class TimedAnimator extends Animator2.AnimatorImpl {
	private final int[] intRange = new int[2];
	private final float[] floatRange = new float[2];
	/**
	 * Created lazily. StartCallbacks here get onEnd from notifyEnd, and EndCallbacks in
	 * frameListeners get onUpdate on every frame.
	 */
	private ArrayList<Animator2.AnimatorImpl.StartCallback> updateListeners;
	private ArrayList<Animator2.AnimatorImpl.EndCallback> frameListeners;
	Interpolator interpolator;

	@Override
	public void start() {
		// A second start while running is ignored; an unset interpolator defaults to
		// accelerate-decelerate.
		if (!running) {
			if (interpolator == null)
				interpolator = new AccelerateDecelerateInterpolator();

			running = true;
			// Reset so the first notifyFrame reports the start of the range.
			fraction = 0;
			startTime = SystemClock.uptimeMillis();
			notifyFrame();
			notifyStart();
			// The first computed frame comes about 10 ms after start.
			HANDLER.postDelayed(frameRunnable, 10);
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	@Override
	public void setStartCallback(Animator2.AnimatorImpl.StartCallback listener) {
		if (updateListeners == null)
			updateListeners = new ArrayList<>();
		updateListeners.add(listener);
	}

	@Override
	public void setEndCallback(EndCallback listener) {
		if (frameListeners == null)
			frameListeners = new ArrayList<>();
		frameListeners.add(listener);
	}

	@Override
	public void setIntRange(int min, int max) {
		intRange[0] = min;
		intRange[1] = max;
	}

	@Override
	public int getAnimatedInt() {
		// Uses the current, already interpolated fraction.
		return Lerp.lerp(intRange[0], intRange[1], fraction);
	}

	@Override
	public void setFloatRange(float min, float max) {
		floatRange[0] = min;
		floatRange[1] = max;
	}

	@Override
	public float getAnimatedFloat() {
		return Lerp.lerp(floatRange[0], floatRange[1], fraction);
	}

	@Override
	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public void cancel() {
		if (!running)
			return;
		running = false;
		// Removing the pending frame stops further frames, but listeners still get onEnd.
		HANDLER.removeCallbacks(frameRunnable);

		if (updateListeners != null) {
			for (int i = 0, n = updateListeners.size(); i < n; i++) {
				StartCallback listener = updateListeners.get(i);
			}
		}

		notifyEnd();
	}

	@Override
	public float getAnimatedFraction() {
		return fraction;
	}

	@Override
	public void end() {
		if (running) {
			running = false;
			HANDLER.removeCallbacks(frameRunnable);
			// Set to 1 directly, bypassing the interpolator, so listeners see the final value in
			// one last frame before end.
			fraction = 1;
			notifyFrame();
			notifyEnd();
		}
	}

	@Override
	public long getDuration() {
		return duration;
	}

	void notifyFrame() {
		if (frameListeners != null) {
			for (int i = 0, n = frameListeners.size(); i < n; i++) {
				EndCallback listener = frameListeners.get(i);
				listener.onUpdate();
			}
		}
	}

	private void notifyStart() {
		if (updateListeners != null) {
			for (int i = 0, n = updateListeners.size(); i < n; i++) {
				StartCallback listener = updateListeners.get(i);
			}
		}
	}

	void notifyEnd() {
		if (updateListeners != null) {
			for (int i = 0, n = updateListeners.size(); i < n; i++) {
				StartCallback listener = updateListeners.get(i);
				listener.onEnd();
			}
		}
	}

	final Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			if (running) {
				// Before interpolation, 50 ms elapsed of the default 200 gives 0.25; anything past
				// the duration clamps to 1.
				float fraction = MathUtil.clamp01((float) (SystemClock.uptimeMillis() - startTime) / duration);
				TimedAnimator.this.fraction = interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
				notifyFrame();

				// A fresh clock reading decides completion, so the last frame is the one whose
				// fraction reached the end.
				if (SystemClock.uptimeMillis() >= startTime + duration) {
					running = false;
					notifyEnd();
				}
			}

			// Reposts only while still running, so end, cancel or completion inside a listener
			// stops the loop.
			if (running)
				HANDLER.postDelayed(frameRunnable, 10);
		}
	};
	/**
	 * Start time in ms.
	 */
	long startTime;

	/**
	 * Duration in ms.
	 */
	long duration = 200;

	float fraction;

	boolean running;

	/**
	 * Bound to the main looper, so frames and listener calls run on the main thread.
	 */
	static final Handler HANDLER = new Handler(Looper.getMainLooper());
}
