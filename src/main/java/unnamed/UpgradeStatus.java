/*
 * Reports firmware upgrade outcomes as StatusCode values. Callers register
 * FirmwareVersionListeners, which hear the version a device runs and any newer firmware required
 * for it, given with its url.
 */
package unnamed;

/**
 * Outcome of a firmware upgrade step, as reported to the caller and to the analytics.
 */
public interface UpgradeStatus {

    enum StatusCode {
        SUCCESS,
        USER_CANCELLED,
        UPGRADE_ALREADY_IN_PROGRESS,
        DEVICE_ERROR,
        DEVICE_TIMEOUT,
        DEVICE_CONNECTION_ERROR,
        DEVICE_NO_DFU_MODE,
        DOWNLOAD_CONNECTION_ERROR,
        DOWNLOAD_SERVER_ERROR,
        FILE_ERROR,
        FIRMWARE_PARSE_ERROR
    }

    /** Told of the firmware a device runs, and of newer firmware the server has for it. */
    interface FirmwareVersionListener {
        void onFirmwareVersion(String firmwareVersion);

        void onFirmwareUpgradeRequired(String newFirmware, String url);
    }

    void addFirmwareVersionListener(FirmwareVersionListener listener);
}
