/*
 * Runnable that reports DISCONNECTING to a SimDevice's callback, posted by disconnect before the
 * task stops.
 */
package unnamed;

import unnamed.Connector.ConnectionState;

final class DisconnectingNotifier implements Runnable
{
    final SimDevice device;

    DisconnectingNotifier(final SimDevice device)
    {
        this.device = device;
    }

    @Override
    public final void run()
    {
        device.callback.onStateChanged(ConnectionState.DISCONNECTING);
    }
}
