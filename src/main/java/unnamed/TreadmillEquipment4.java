/*
 * Treadmill variant that clamps the slope to an incline from 0 to 15. It requests that incline on
 * the UI thread when it differs from the controller's current incline and the controller accepts
 * it as in range.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public final class TreadmillEquipment4 extends BaseBleEquipment {
	@Override
	public final void applySlope() {
		double slopeLevel;
		// Incline is limited to the range 0..15
		slopeLevel = slope < 0 ? 0 : slope;
		if (slopeLevel > 15) {
			slopeLevel = 15;
		}

		// The change test uses the raw slope truncated to an int; for example, slope 4.7 gives 4,
		// and nothing is sent if the incline is already 4.
		boolean enabled = ftmManager != null && ((int) (slope)) != ftmManager.incline;
		if (enabled == true) {
			final double targetLevel = slopeLevel;
			((Activity) context4).runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					TreadmillController controller = ftmManager;
					Integer level = (int) targetLevel;
					// The request is dropped when the controller reports the level as out of
					// range.
					if (controller.isInclineInRange(level)) {
						controller.setIncline(level);
					}
				}
			});
		}
	}
	
	public TreadmillEquipment4(Context context, String address) {
		super(context, address);
		equipmentType = EquipmentType.TYPE_TREADMILL;
		// Unlike the bike and elliptical, this starts with active false and started true.
		active = false;
		started = true;
		this.featureEnabled.put(Feature.FEATURE_SLOPE, true);
		this.featureDefaults.put(Feature.FEATURE_SPEED, true);
		this.featureDefaults.put(Feature.FEATURE_SLOPE, true);
		this.featureDefaults.put(Feature.FEATURE_POWER, true);
		this.featureDefaults.put(Feature.FEATURE_CADENCE, true);
	}
}
