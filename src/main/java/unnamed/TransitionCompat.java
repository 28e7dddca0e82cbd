/*
 * A transition that picks an implementation by platform version when constructed, Api14Connection
 * below API 19 and ChangeBoundsTransition otherwise, and forwards start capture, end capture and
 * animator creation to it.
 */
package unnamed;

import android.animation.Animator;
import android.os.Build;
import android.transition.TransitionValues;
import android.view.ViewGroup;

public final class TransitionCompat extends ViewTransitionBase {

    public TransitionCompat() {
        super(true);

        if (Build.VERSION.SDK_INT < 19) {
            this.delegate = new Api14Connection(this);
        } else {
            this.delegate = new ChangeBoundsTransition(this);
        }
    }

    @Override
    public final void captureStartValues(TransitionValues values) {
        // The framework captures start and end values before createAnimator; sending all three to
        // one delegate keeps the captured values and the animation in the same implementation.
        delegate.captureStartValues(values);
    }

    @Override
    public final void captureEndValues(TransitionValues values) {
        delegate.captureEndValues(values);
    }

    @Override
    public final Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        return delegate.createAnimator(sceneRoot, startValues, endValues);
    }
}
