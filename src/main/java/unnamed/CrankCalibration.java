/*
 * Lets listeners register for the outcome of a manual zero calibration, which arrives as a success
 * flag plus the result object the power meter sent.
 */
package unnamed;

/**
 * The manual zero calibration of a crank power meter.
 */
public interface CrankCalibration extends Capability {

    /** What the power meter reports back from a calibration. */
    interface CalibrationResult {
    }

    /** Told of the outcome of a manual zero calibration. */
    interface ManualZeroListener {
        void onManualZeroCalibrationResult(boolean success, CalibrationResult result);
    }

    void addManualZeroListener(ManualZeroListener listener);
}
