/*
 * Runnable posted once the trainer accepts a spindown start; when run, it calls onSpindownStarted
 * on each spindown listener registered at that moment.
 */
package unnamed;

final class SpinDownStartedNotifier implements Runnable {

    SpinDownStartedNotifier(final WahooPowerTrainer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        for (final SpinDownControl.SpinDownListener listener : owner.spinDownListeners) {
            listener.onSpindownStarted();
        }
    }

    private final WahooPowerTrainer owner;
}
