package unnamed;

import android.animation.Animator;
import android.os.Build;
import android.transition.TransitionValues;
import android.view.ViewGroup;

/**
 * Internal workings moved into {@link #delegate} so that at runtime we can initialize something newer when available.
 */
@SuppressWarnings("JavaDoc")
public abstract class ViewTransitionBase implements TransitionHost
{
	public TransitionDelegate delegate;

	@SuppressWarnings("unused")
	public ViewTransitionBase() { this(false); }

	// No delegate is created when isThisDelegate is set
	@SuppressWarnings({"SameParameterValue", "unused"})
	ViewTransitionBase(final boolean isThisDelegate)
	{
		// With isThisDelegate set, delegate stays null and toString would throw until it is
		// assigned.
		if (!isThisDelegate)
		{
			// The newest available delegate wins. The order of checks matters because 23 also
			// satisfies 19.
			if (Build.VERSION.SDK_INT >= 23 /* Marshmallow*/)
			{
				delegate = new Api23Shim();
			}
			else if (Build.VERSION.SDK_INT >= 19 /* KITKAT*/)
			{
				delegate = new VisibilityTransition();
			}
			else
			{
				delegate = new LegacyShim();
			}
			delegate.init(this, null);
		}
	}

	@Override
	public Animator animate(final ViewGroup sceneRoot, final TransitionValues startValues, final TransitionValues endValues)
	{
		return null;
	}

	@Override
	public String toString() { return delegate.toString(); }
}
