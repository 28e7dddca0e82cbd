package unnamed;

/**
 * The activity a device records, and the calibration it applies to it.
 */
public interface ActivityControlCapability extends Capability {

    /** Asks the device to record the given activity; the reply sets which sensors it reports. */
    boolean setActivityType(DataMode activityType);

    /** Calibration data of one activity type, sent to the device in one or more parts. */
    interface CalibrationPart {
        byte[] toBytes(int part);
    }
}
