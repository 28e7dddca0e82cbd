package unnamed;

import android.annotation.TargetApi;
import android.transition.Fade;

/**
 * A transition that fade in or fade out the views.
 *
 */
@TargetApi(19)
 final class FadeTransition extends VisibilityTransition {

    /**
     * Create a fading transition with the default fade mode.
     */
    public FadeTransition(final TransitionHost host) {
        // A default Fade fades targets both in and out. android.transition needs API 19.
        init(host, new Fade());
    }

    /**
     * Create an instance setting the transition as fade in or fade out.
     *
     * @param fadeMode {@link Fade#IN} or {@link Fade#OUT}
     */
    public FadeTransition(final TransitionHost host, final int fadeMode) {
        // fadeMode should be Fade.IN or Fade.OUT.
        init(host, new Fade(fadeMode));
    }
}
