/*
 * An upgrade reports one result per step. Only SUCCESS counts as success; every other value names
 * a cause on the download side, the device side or the user side.
 */
package unnamed;

/**
 * Firmware upgrade over the firmware control point's block transfer: the outcome of a step.
 */
public interface FirmwareUpgrade {

    enum UpgradeResult {
        SUCCESS,
        BUSY,
        DEVICE_CONNECTION_ERROR,
        DEVICE_ERROR,
        DOWNLOAD_CONNECTION_ERROR,
        DOWNLOAD_SERVER_ERROR,
        ENCRYPTED_NOT_SUPPORTED,
        FIRMWARE_MISSING_ERROR,
        FIRMWARE_PARSE_ERROR,
        INVALID_TARGET_LOCATION_AB,
        UPGRADE_ALREADY_IN_PROGRESS,
        USER_CANCELLED;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }
}
