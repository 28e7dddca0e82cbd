/*
 * Runnable that reports CONNECTED to a SimDevice's callback on whatever thread runs it.
 */
package unnamed;

import unnamed.Connector.ConnectionState;

final class ConnectedNotifier implements Runnable
{
    final SimDevice device;

    ConnectedNotifier(final SimDevice device)
    {
        this.device = device;
    }

    @Override
    public final void run()
    {
        device.callback.onStateChanged(ConnectionState.CONNECTED);
    }
}
