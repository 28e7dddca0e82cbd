package unnamed;

import android.annotation.TargetApi;

/**
 * Delegate for API 19 and later, where android.transition exists.
 */
@TargetApi(19)
class VisibilityTransition extends TransitionDelegate {
}
