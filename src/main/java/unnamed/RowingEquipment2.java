package unnamed;

import android.content.Context;

/**
 * Sets no sensor type or features of its own, unlike the other equipment classes.
 */
public final class RowingEquipment2 extends BaseBleEquipment {
	public RowingEquipment2(Context context, String address) {
		super(context, address);
	}
}
