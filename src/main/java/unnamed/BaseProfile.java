/*
 * Composite transition. Start and end captures go to every child in the order they were added.
 * createAnimator gathers the children's non-null animators into one AnimatorSet, played one after
 * another when version is 1 and together otherwise.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.transition.TransitionValues;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of transitions run as one. Version 1 plays them one after the other, in the order they
 * were added; any other version plays them together.
 */
public abstract class BaseProfile extends ViewTransitionBase {
    private final List<ViewTransitionBase> transitions = new ArrayList<>();
    /**
     * Defaults to 0, so the children play together until setVersion(1) is called.
     */
    private int version;

    BaseProfile() {
        super(true);
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final BaseProfile addSdkTransition(SdkVisibilityTransition transition) {
        transitions.add(transition);
        return this;
    }

    /**
     * Shares one list with addSdkTransition, so mixed calls keep their combined order.
     */
    public final BaseProfile addCompatTransition(TransitionCompat transition) {
        transitions.add(transition);
        return this;
    }

    @Override
    public final void captureStartValues(TransitionValues transitionValues) {
        for (ViewTransitionBase transition : transitions) {
            transition.captureStartValues(transitionValues);
        }
    }

    @Override
    public final void captureEndValues(TransitionValues transitionValues) {
        for (ViewTransitionBase transition : transitions) {
            transition.captureEndValues(transitionValues);
        }
    }

    @Override
    public final Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        List<Animator> animators = new ArrayList<>();
        for (ViewTransitionBase transition : transitions) {
            Animator animator = transition.createAnimator(sceneRoot, startValues, endValues);
            // A child with nothing to animate is skipped, so it takes no slot in a sequence.
            if (animator != null) {
                animators.add(animator);
            }
        }
        if (animators.isEmpty()) {
            // With no animators at all, null is returned rather than an empty set.
            return null;
        }
        AnimatorSet set = new AnimatorSet();
        if (version == 1) {
            set.playSequentially(animators);
        } else {
            set.playTogether(animators);
        }
        return set;
    }
}
