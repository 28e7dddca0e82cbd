/*
 * Uses the shared protocol with no equipment type and code 0x0.
 */
package unnamed;

import android.content.Context;

public final class GenericEquipment extends BleEquipment {
	public GenericEquipment(Context context, String deviceId) {
		super(context, deviceId);

		equipmentType = EquipmentType.TYPE_NONE;
		equipmentCode = 0x0;
	}
}
