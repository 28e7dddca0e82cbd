/*
 * Capability for controlling a trainer's brake, which reports read results and an optical test to
 * registered listeners.
 */
package unnamed;

/**
 * A trainer whose braking the app controls: the mode (resistance, standard, ERG or simulation)
 * and the targets of each mode.
 */
public interface PowerControl extends Capability {

    /** Told of the trainer's readings and of its optical test, on the helper's handler; a failed read gives null or Integer.MIN_VALUE. */
    interface Listener {
        void onReadAccelerometerResponse(boolean success, TrainerFeatures.Accelerometer accelerometerReading);

        void onReadCalibrationResponse(boolean success, TrainerFeatures.Calibration calibrationReading);

        void onReadDeviceCapabilitiesResponse(boolean success, int capabilities);

        void onReadDeviceInfoResponse(boolean success, TrainerFeatures.DeviceInfo deviceInfo);

        void onReadTemperatureResponse(boolean success, int temperature);

        void onTestOpticalResponse(boolean success);
    }

    /**
     * Registers a listener for the responses; each read answers through its matching callback with
     * a success flag.
     */
    void addListener(Listener listener);
}
