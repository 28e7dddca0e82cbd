/*
 * Base for components that receive broadcast intents between start and stop. start stores the
 * context, lets the subclass fill an IntentFilter through addActions and passes it to register;
 * stop calls unregister and clears the context. The shared receiver forwards an intent with a
 * non-null action to onReceive2 only while a context is held, and otherwise logs and drops it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class IntentListener {

    /**
     * Set by start and cleared by stop, it doubles as the running flag that makes a second start
     * return false.
     */
    Context context;

    private static final Logger LOG = new Logger("IntentListener");

    protected abstract void register(final IntentFilter intentFilter);

    protected abstract void unregister();

    public abstract void addActions(final IntentFilter intentFilter);

    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            if (intentAction != null) {
                LOG.verbose("dispatchOnReceive", intentAction);
                if (IntentListener.this.context != null)
                    onReceive2(intentAction, intent);
                else
                    LOG.warn("dispatchOnReceive unexpected intent while stopped", intentAction);
            }
        }
    };

    public boolean start(final Context context) {
        LOG.info("start");
        if (this.context != null) {
            LOG.info("start already started");
            return false;
        } else {
            // Assigned before register because ReceiverIntentListener registers only when context
            // is non-null.
            this.context = context;
            final IntentFilter intentFilter = new IntentFilter();
            addActions(intentFilter);
            register(intentFilter);
            return true;
        }
    }

    public abstract void onReceive2(final String intentAction, final Intent intent);

    public final boolean stop() {
        LOG.info("stop");
        if (context != null) {
            unregister();
            // Cleared only after unregister, which also needs the context.
            context = null;
            return true;
        } else {
            LOG.info("stop already stopped");
            return false;
        }
    }
}
