/*
 * Forwards start and end value capture and animator creation to the Transition set by init, so
 * init must run before these calls for them to have any effect.
 */
package unnamed;

import android.animation.Animator;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.ViewGroup;

/**
 * Does the work of its host through a platform transition; without one it captures nothing and
 * gives no animator.
 */
class TransitionDelegate {

    TransitionHost host;

    Transition transition;

    /**
     * Replaces both references, and passing a null transition turns the later calls into no-ops.
     */
    void init(final TransitionHost host, final Transition transition) {
        this.host = host;
        this.transition = transition;
    }

    public void captureStartValues(final TransitionValues transitionValues) {
        if (transition != null) {
            transition.captureStartValues(transitionValues);
        }
    }

    public void captureEndValues(final TransitionValues transitionValues) {
        if (transition != null) {
            transition.captureEndValues(transitionValues);
        }
    }

    public Animator createAnimator(final ViewGroup sceneRoot, final TransitionValues startValues, final TransitionValues endValues) {
        // A null result tells the transition framework to run no animation for this change.
        return transition != null ? transition.createAnimator(sceneRoot, startValues, endValues) : null;
    }
}
