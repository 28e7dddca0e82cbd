/*
 * Declares the contract of a transition: the Android transition framework captures start and end
 * values into TransitionValues, then asks createAnimator or animate for an Animator over the scene
 * root.
 */
package unnamed;

import android.animation.Animator;
import android.transition.TransitionValues;
import android.view.ViewGroup;

/**
 * A transition whose capture and animation work is done by a {@link TransitionDelegate}.
 */
interface TransitionHost {

    void captureStartValues(TransitionValues transitionValues);

    void captureEndValues(TransitionValues transitionValues);

    Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues);

    Animator animate(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues);
}
