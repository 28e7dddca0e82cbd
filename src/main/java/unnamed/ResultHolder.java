/*
 * Carries per-network discovery outcomes in a map keyed by AntSensors.DeviceKey, stored as passed
 * without copying; isSuccess on a Result is true only for SUCCESS.
 */
package unnamed;

import java.util.Map;

/**
 * What a command or a discovery request sent to the hardware gives back.
 */
public class ResultHolder {

    /**
     * The outcome for each network a discovery was started on.
     */
    public final Map<AntSensors.DeviceKey, Result> statuses;

    public ResultHolder(Map<AntSensors.DeviceKey, Result> statuses) {
        this.statuses = statuses;
    }

    public enum Result {
        SUCCESS,
        FAILED,
        HARDWARE_NOT_SUPPORTED,
        HARDWARE_NOT_ENABLED,
        DISCOVERY_ALREADY_IN_PROGRESS,
        INSUFFICIENT_PERMISSIONS,
        LOCATION_SERVICES_DISABLED;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }
}
