/*
 * Runnable that reports CONNECTING to a SimDevice's callback, posted by connect before helpers
 * register.
 */
package unnamed;

import unnamed.Connector.ConnectionState;

final class ConnectingNotifier implements Runnable
{
    final SimDevice device;

    ConnectingNotifier(final SimDevice device)
    {
        this.device = device;
    }

    @Override
    public final void run()
    {
        device.callback.onStateChanged(ConnectionState.CONNECTING);
    }
}
