/*
 * Binds itself and an inner delegate to the same host, then forwards value capture and animator
 * creation to the inner one.
 */
package unnamed;

import android.animation.Animator;
import android.transition.TransitionValues;
import android.view.ViewGroup;

/**
 * Delegate that hands its host's work on to an inner delegate.
 */
abstract class HostedTransition extends TransitionDelegate {

    TransitionDelegate inner;

    void attach(final TransitionHost host, final TransitionDelegate inner) {
        // Both are initialised against the host; attach must run before any forwarded call, since
        // inner is null until then.
        init(host, null);
        this.inner = inner;
        inner.init(host, null);
    }

    @Override
    public void captureStartValues(final TransitionValues transitionValues) {
        inner.captureStartValues(transitionValues);
    }

    @Override
    public void captureEndValues(final TransitionValues transitionValues) {
        inner.captureEndValues(transitionValues);
    }

    @Override
    public Animator createAnimator(final ViewGroup sceneRoot, final TransitionValues startValues, final TransitionValues endValues) {
        // Whatever inner returns, null included, is passed back unchanged.
        return inner.createAnimator(sceneRoot, startValues, endValues);
    }
}
