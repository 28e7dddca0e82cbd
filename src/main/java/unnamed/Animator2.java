/*
 * Wraps an AnimatorImpl delegate behind a small public facade. Range, duration and interpolator
 * setters forward unchanged to the delegate. Listener setters wrap the caller's listener in one of
 * the delegate's callback interfaces, so the listener receives this Animator2 and not the
 * delegate. Reads such as duration or running state go straight through the public impl field. The
 * constructor is package-private, so instances are only built inside this package around a
 * concrete delegate.
 */
package unnamed;

import android.view.animation.Interpolator;

public final class Animator2 {
      public final AnimatorImpl impl;

      Animator2(AnimatorImpl delegate) {
          this.impl = delegate;
      }

      public static abstract class AnimatorImpl {
          AnimatorImpl() {}

          /**
           * Installed by setEndListener: when the delegate calls onEnd, the end listener runs with
           * the facade as argument.
           */
          interface StartCallback {
              void onEnd();
          }

          /**
           * Installed by setStartListener, so the start listener fires whenever the delegate calls
           * onUpdate on this callback.
           */
          interface EndCallback {
              void onUpdate();
          }

          public abstract long getDuration();

          public abstract float getAnimatedFloat();

          public abstract float getAnimatedFraction();

          public abstract int getAnimatedInt();

          public abstract boolean isRunning();

          public abstract void start();

          public abstract void cancel();

          abstract void end();

          abstract void setFloatRange(float min, float max);

          abstract void setIntRange(int min, int max);

          abstract void setInterpolator(Interpolator interpolator);

          abstract void setDuration(long durationMs);

          abstract void setStartCallback(StartCallback startCallback);

          abstract void setEndCallback(EndCallback endCallback);
      }
 
      public interface AnimatorEndListener {
          void onEnd(Animator2 animator);
      }
 
      public interface AnimatorStartListener {
          void onStart(Animator2 animator);
      }

      public interface AnimatorProvider {
          Animator2 getAnimator();
      }

      public void setInterpolator(Interpolator interpolator) {
          this.impl.setInterpolator(interpolator);
      }

      /**
       * A null listener clears the slot that setEndCallback fills, so no start notification is
       * sent afterwards.
       */
      public void setStartListener(final AnimatorStartListener listener) {
          if (listener != null) {
              this.impl.setEndCallback(new AnimatorImpl.EndCallback() {
                  @Override
                  public void onUpdate() {
                      listener.onStart(Animator2.this);
                  }
              });
          } else {
              this.impl.setEndCallback(null);
          }
      }

      /**
       * A null listener clears the slot that setStartCallback fills, so no end notification is
       * sent afterwards.
       */
      public void setEndListener(final AnimatorEndListener listener) {
          if (listener != null) {
              this.impl.setStartCallback(new AnimatorImpl.StartCallback() {
                  @Override
                  public void onEnd() {
                      listener.onEnd(Animator2.this);
                  }
              });
          } else {
              this.impl.setStartCallback(null);
          }
      }

      public void setBounds(int min, int max) {
          this.impl.setIntRange(min, max);
      }

      public void setFloatValues(float start, float end) {
          this.impl.setFloatRange(start, end);
      }

      public void setDuration(long durationMs) {
          this.impl.setDuration(durationMs);
      }

      /**
       * Empty end listener for subclasses to override. Its protected constructor means only
       * subclasses or package code create it.
       */
      public static class AnimatorListenerAdapter2 implements AnimatorEndListener {
          protected AnimatorListenerAdapter2() {}

          @Override
          public void onEnd(Animator2 animator) {}
      }
  }
