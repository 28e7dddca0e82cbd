/*
 * Runnable that, when posted, passes the optical test result to each PowerControl listener of the
 * owning trainer, reading the listener set only at run time.
 */
package unnamed;

final class OpticalTestNotifier implements Runnable {

    OpticalTestNotifier(final WahooPowerTrainer owner, final boolean success) {
        this.owner = owner;
        this.success = success;
    }

    @Override
    public final void run() {
        for (final PowerControl.Listener listener : owner.listeners) {
            listener.onTestOpticalResponse(success);
        }
    }

    private final WahooPowerTrainer owner;
    private final boolean success;
}
