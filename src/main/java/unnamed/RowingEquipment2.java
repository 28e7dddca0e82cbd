/*
 * Rowing variant that only sets the type, so slope changes reach the empty default applySlope.
 */
package unnamed;

import android.content.Context;

public final class RowingEquipment2 extends BaseBleEquipment {
	public RowingEquipment2(Context context, String address) {
		super(context, address);
		equipmentType = EquipmentType.TYPE_ROWING_MACHINE;
	}
}
