/*
 * Kitkat-targeted visibility transition that animates view bounds through the platform
 * ChangeBounds transition.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.ChangeBounds;

@TargetApi(Build.VERSION_CODES.KITKAT)
final class ChangeBoundsTransition extends VisibilityTransition {

  public ChangeBoundsTransition(TransitionHost host) {
    this.init(host, new ChangeBounds());
  }
}
