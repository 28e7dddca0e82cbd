/*
 * Registers the shared receiver with the held context under the filter built in start, and
 * unregisters it on stop; both steps do nothing when no context is set.
 */
package unnamed;

import android.content.IntentFilter;

public abstract class ReceiverIntentListener extends IntentListener {

    @Override
    protected final void register(final IntentFilter intentFilter) {
        if (context != null)
            context.registerReceiver(receiver, intentFilter);
    }

    @Override
    protected final void unregister() {
        if (context != null)
            context.unregisterReceiver(receiver);
    }
}
