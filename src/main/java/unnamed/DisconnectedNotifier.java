/*
 * Runnable that reports DISCONNECTED to a SimDevice's callback, posted once its data task stops.
 */
package unnamed;

import unnamed.Connector.ConnectionState;

final class DisconnectedNotifier implements Runnable
{
    final SimDevice device;

    DisconnectedNotifier(final SimDevice device)
    {
        this.device = device;
    }

    @Override
    public final void run()
    {
        device.callback.onStateChanged(ConnectionState.DISCONNECTED);
    }
}
