/*
 * Declares a single-step spindown: sendStartSpinDown requests a run, and registered
 * SpinDownListeners hear that it started, its WahooPowerTrainer.SpinDownResult, or a failure code.
 */
package unnamed;

/**
 * The spindown calibration of a trainer: the rider spins the wheel up and lets it coast, and the
 * trainer reports the time it took.
 */
public interface SpinDownControl extends Capability {

    /** Why a spindown ended without a result. */
    interface Outcome {
        /**
         * These are plain int codes rather than an enum, so onSpindownFailed receives the number 1
         * or 2.
         */
        int FAILED = 1;
        int NO_RESULT = 2;
    }

    /** Told of a spindown's start, result or failure, on the helper's handler. */
    interface SpinDownListener {
        void onSpindownStarted();

        void onSpindownComplete(WahooPowerTrainer.SpinDownResult result);

        /** reason is an Outcome value. */
        void onSpindownFailed(int reason);
    }

    void addSpinDownListener(SpinDownListener listener);

    /** Starts a spindown; false if the request could not be sent. */
    boolean sendStartSpinDown();
}
