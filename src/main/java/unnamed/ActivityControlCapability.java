/*
 * Requests go through setActivityType, and the device's answers come back later through registered
 * ActivityControlListeners, one callback for each kind of request, each with a success flag.
 */
package unnamed;

/**
 * The activity a device records, and the calibration it applies to it.
 */
public interface ActivityControlCapability extends Capability {

    /** Asks the device to record the given activity; the reply sets which sensors it reports. */
    boolean setActivityType(DataMode activityType);

    /** Told of the device's answers about its activity type and calibration, on the helper's handler. */
    interface ActivityControlListener {
        void onGetActivityType(boolean success, DataMode activityType);

        /**
         * requested is the type that was asked for and actual is the type the device reports, so a
         * caller can tell whether the change took.
         */
        void onSetActivityType(boolean success, DataMode requested, DataMode actual);

        /**
         * data is the calibration read for activityType.
         */
        void onGetActivityCalibration(boolean success, DataMode activityType, CalibrationPart data);

        void onSetActivityCalibration(boolean success, DataMode activityType);

        void onResetActivityCalibration(boolean success, DataMode activityType);
    }

    void addListener(ActivityControlListener listener);

    /** Calibration data of one activity type, sent to the device in one or more parts. */
    interface CalibrationPart {
        /**
         * Gives the bytes of the part with the given index.
         */
        byte[] toBytes(int part);
    }
}
