/*
 * Transition that picks a fade implementation by platform level and forwards every capture and
 * animator call to it through the inherited impl field. On API 19 and later it uses
 * FadeTransition, below that LegacyFadeTransition.
 */
package unnamed;

import android.animation.Animator;
import android.os.Build;
import android.transition.TransitionValues;
import android.view.ViewGroup;

public final class SdkVisibilityTransition extends BaseTransition {
	public SdkVisibilityTransition(int mode) {
    	// impl is the implementation field inherited from BaseTransition
    	if (Build.VERSION.SDK_INT >= 19) {
           // Only a positive mode is passed on; zero or negative, including the -1 from the
           // no-argument constructor, selects the implementation's default constructor.
           if (mode > 0)
              impl = new FadeTransition(this, mode);
           else
        	  impl = new FadeTransition(this);
    	}
    	else {
           if (mode > 0)
              impl = new LegacyFadeTransition(this, mode);
           else
        	  impl = new LegacyFadeTransition(this);
    	}
     }

    public SdkVisibilityTransition() {
    	this(-1);
     }

     @Override
     public final void captureStartValues(TransitionValues transitionValues) {
         impl.captureStartValues(transitionValues);
     }

     @Override
     public final void captureEndValues(TransitionValues transitionValues) {
         impl.captureEndValues(transitionValues);
     }

     @Override
     public final Animator createAnimator(ViewGroup sceneRoot,
         TransitionValues startValues, TransitionValues endValues) {
         return impl.createAnimator(sceneRoot, startValues, endValues);
     }
}
