/*
 * Runnable posted after a spindown result arrives: it reports completion to Analytics, then hands
 * the same result object to each spindown listener of the owning trainer.
 */
package unnamed;

final class SpinDownCompleteNotifier implements Runnable {

    SpinDownCompleteNotifier(final WahooPowerTrainer owner, final WahooPowerTrainer.SpinDownResult spinDownResult) {
        this.owner = owner;
        this.result = spinDownResult;
    }

    @Override
    public final void run() {
        // The float time is cast to long, so 12.9 is sent as 12.
        Analytics.sendSpindownComplete(owner.context, owner.getHost().getMode(), (long) result.time);
        for (final SpinDownControl.SpinDownListener listener : owner.spinDownListeners) {
            listener.onSpindownComplete(result);
        }
    }

    private final WahooPowerTrainer owner;
    private final WahooPowerTrainer.SpinDownResult result;
}
