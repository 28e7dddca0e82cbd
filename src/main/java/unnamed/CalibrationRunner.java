/*
 * Names the outcomes a device calibration can end with.
 */
package unnamed;

/**
 * A calibration that runs on a device and ends with a result.
 */
public interface CalibrationRunner {

    enum CalibrationResult {
        SUCCESS, BUSY, CONNECTION_ERROR, DEVICE_ERROR, TIMEOUT, USER_CANCELLED
    }
}
