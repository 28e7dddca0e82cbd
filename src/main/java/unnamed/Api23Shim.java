package unnamed;

import android.annotation.TargetApi;

/**
 * Variant of {@link VisibilityTransition} targeting API 23.
 */
@TargetApi(23)
final class Api23Shim extends VisibilityTransition {

}
