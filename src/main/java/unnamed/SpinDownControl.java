package unnamed;

/**
 * The spindown calibration of a trainer: the rider spins the wheel up and lets it coast, and the
 * trainer reports the time it took.
 */
public interface SpinDownControl extends Capability {

    /** Why a spindown ended without a result. */
    interface Outcome {
        int FAILED = 1;
        int NO_RESULT = 2;
    }

    /** Starts a spindown; false if the request could not be sent. */
    boolean sendStartSpinDown();
}
