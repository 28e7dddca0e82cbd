package unnamed;

import android.content.Context;

public final class BikeEquipment3 extends BleEquipment {
	public BikeEquipment3(Context context, String deviceId) {
		super(context, deviceId);

		featureEnabled.put(SensorFeature.FEATURE_SLOPE, true);
		featureDefaults.put(SensorFeature.FEATURE_SPEED, true);
		featureDefaults.put(SensorFeature.FEATURE_CADENCE, true);
		featureDefaults.put(SensorFeature.FEATURE_SLOPE, true);
		featureDefaults.put(SensorFeature.FEATURE_HEART_RATE, true);

		sensorType = SensorType.TYPE_BIKE;
		equipmentType = 0x00;
		active = true;
	}
}
