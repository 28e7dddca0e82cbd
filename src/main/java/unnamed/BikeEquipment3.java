/*
 * Configures the shared protocol for a bike: it enables slope, marks speed, cadence, slope and
 * heart rate as defaults, and sends equipment code 0x00 in the equipment-type frame.
 */
package unnamed;

import android.content.Context;

public final class BikeEquipment3 extends BleEquipment {
	public BikeEquipment3(Context context, String deviceId) {
		super(context, deviceId);

		featureEnabled.put(Feature.FEATURE_SLOPE, true);
		featureDefaults.put(Feature.FEATURE_SPEED, true);
		featureDefaults.put(Feature.FEATURE_CADENCE, true);
		featureDefaults.put(Feature.FEATURE_SLOPE, true);
		featureDefaults.put(Feature.FEATURE_HEART_RATE, true);

		equipmentType = EquipmentType.TYPE_BIKE;
		equipmentCode = 0x00;
		active = true;
	}
}
