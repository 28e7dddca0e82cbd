/*
 * Declares three calibration calls, each returning a CalibrationResult, on a capability that also
 * extends CalibrationRunner.
 */
package unnamed;

/**
 * The running speed calibration of a foot-worn sensor, against a reference speed.
 */
public interface RunCalibrationCapability extends CalibrationRunner, Capability {

    /** Starts a calibration; with a null source the GPS gives the reference speed. */
    CalibrationResult startCalibration(SpeedSource speedSource);

    CalibrationResult stopCalibration();

    /** Puts the device's calibration back to its default. */
    CalibrationResult resetCalibration();
}
