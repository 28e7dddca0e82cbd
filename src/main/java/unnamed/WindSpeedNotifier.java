/*
 * Runnable posted after a wind speed response; when run, it passes the success flag to each mode
 * listener registered on the owning trainer.
 */
package unnamed;

final class WindSpeedNotifier implements Runnable {

    WindSpeedNotifier(final WahooPowerTrainer owner, final boolean success) {
        this.owner = owner;
        this.success = success;
    }

    @Override
    public final void run() {
        for (final KickrCapability.ModeListener listener : owner.modeListeners) {
            listener.onSetWindSpeedResponse(success);
        }
    }

    private final WahooPowerTrainer owner;
    private final boolean success;
}
