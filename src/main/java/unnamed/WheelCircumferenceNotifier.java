/*
 * Runnable posted after a wheel circumference response; when run, it passes the success flag to
 * each mode listener of the owning trainer.
 */
package unnamed;

final class WheelCircumferenceNotifier implements Runnable {

    WheelCircumferenceNotifier(final WahooPowerTrainer owner, final boolean success) {
        this.owner = owner;
        this.success = success;
    }

    @Override
    public final void run() {
        for (final KickrCapability.ModeListener listener : owner.modeListeners) {
            listener.onSetWheelCircumferenceResponse(success);
        }
    }

    private final WahooPowerTrainer owner;
    private final boolean success;
}
