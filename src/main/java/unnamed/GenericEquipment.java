package unnamed;

import android.content.Context;

public final class GenericEquipment extends BleEquipment {
	public GenericEquipment(Context context, String deviceId) {
		super(context, deviceId);

		sensorType = SensorType.TYPE_NONE;
		equipmentType = 0x0;
	}
}
