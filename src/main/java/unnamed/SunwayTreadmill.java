/*
 * Configures the BLE machine device as a treadmill with slope control enabled, already started and
 * initially inactive.
 */
package unnamed;

import android.content.Context;

public final class SunwayTreadmill extends SunwayDevice {
    public SunwayTreadmill( Context context, String deviceAddress) {
        super(context, deviceAddress);

        featureEnabled.put(Feature.FEATURE_SLOPE, true);
        started = true;
        equipmentType = EquipmentType.TYPE_TREADMILL;
        active = false;
    }
}
