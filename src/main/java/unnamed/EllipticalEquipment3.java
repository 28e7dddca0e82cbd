/*
 * Uses the shared protocol for an elliptical: it enables slope, marks speed, cadence, slope and
 * heart rate as defaults, and sends equipment code 0x01. Its type also keeps zero-watt samples
 * from marking idle.
 */
package unnamed;

import android.content.Context;

public final class EllipticalEquipment3 extends BleEquipment {
	public EllipticalEquipment3(Context context, String deviceId) {
		super(context, deviceId);

		featureEnabled.put(Feature.FEATURE_SLOPE, true);
		featureDefaults.put(Feature.FEATURE_SPEED, true);
		featureDefaults.put(Feature.FEATURE_CADENCE, true);
		featureDefaults.put(Feature.FEATURE_SLOPE, true);
		featureDefaults.put(Feature.FEATURE_HEART_RATE, true);

		equipmentType = EquipmentType.TYPE_ELLIPTICAL;
		equipmentCode = 0x01;
		active = true;
	}
}
