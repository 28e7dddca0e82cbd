/*
 * Attaches a new TransitionDelegate to the given host on construction.
 */
package unnamed;

import android.annotation.TargetApi;

@TargetApi(14)
final class Api14Connection extends HostedTransition {

    public Api14Connection(final TransitionHost host) {
        attach(host, new TransitionDelegate());
    }

}
