/*
 * Carries one discovery notification that AntDiscoveryManager posts to its handler. run turns the
 * ListenerAction code into the matching abstract callback, and silently ignores any other code.
 */
package unnamed;

final class StateChangeRunnable implements Runnable {
    final AntDiscoveryManager manager;
    final int action;
    final SensorConnectionParams params;

    StateChangeRunnable(AntDiscoveryManager manager, int action, SensorConnectionParams params) {
        this.manager = manager;
        this.action = action;
        this.params = params;
    }

    @Override
    public final void run() {
        switch (action) {
            case AntDiscoveryManager.ListenerAction.ADDED:
                manager.onChannelFound(params);
                break;

            case AntDiscoveryManager.ListenerAction.UPDATED:
                // The RSSI is read when the runnable runs, not when it was posted, so it may
                // reflect a later update.
                manager.onChannelUpdated(params, params.getRssi());
                break;

            case AntDiscoveryManager.ListenerAction.LOST:
                manager.onChannelLost(params);
                break;
        }
    }
}
