package unnamed;

/**
 * Posted after a wind resistance response; iterates modeListeners at run time.
 */
final class WindResistanceNotifier implements Runnable {

    WindResistanceNotifier(final WahooPowerTrainer owner, final boolean success) {
        this.owner = owner;
        this.success = success;
    }

    @Override
    public final void run() {
        for (final Object listener : owner.modeListeners) {

        }
    }

    private final WahooPowerTrainer owner;
    private final boolean success;
}
