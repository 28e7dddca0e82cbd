/*
 * Bike variant that enables slope control. It maps the slope to a machine level from 1 to 24 and
 * sends it through the controller on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public final class BikeEquipment4 extends BaseBleEquipment {
	
	@Override
	public final void applySlope() {
		float ftmLevel;
		if (ftmManager == null) {
			return;
		}
		new StringBuilder("ftm isBRE ").append(ftmManager.isBike());
		new StringBuilder("ftm status is ").append(ftmManager.getFtmStatus());
		new StringBuilder("ftm level is ").append(ftmManager.level);
		// Sends only when slope differs from previousSlope.
		if (ftmManager != null && previousSlope != slope) {
			final double currentSlope = slope;
			// The level is round(slope*1.5+8), with slope 0 giving 8. Slope 2.5 gives 11.75, which
			// rounds to 12 and is then bumped to 13. Slope -6 gives 1 after clamping, and slope 12
			// gives 26, which is capped at 24.
			float roundedSlope = Math.round(slope == 0 ? 8.0f : (float) ((float)(slope * 1.5) + 8.0f));
			if (roundedSlope == 12) {
				roundedSlope = 13;
			}

			if (roundedSlope <= 0) {
				roundedSlope = 1;
			}

			ftmLevel = roundedSlope > 24 ? 24f : roundedSlope;

			((Activity) context4).runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					new StringBuilder("sending incline ").append((int) ftmLevel).append(" for slope ").append(currentSlope);
					ftmManager.trySetLevel((int) ftmLevel);
				}
			});
		}
	}
	
	public BikeEquipment4(Context context, String address) {
		super(context, address);
		// featureEnabled marks slope as controllable; featureDefaults turns on four features.
		equipmentType = EquipmentType.TYPE_BIKE;
		active = true;
		this.featureEnabled.put(Feature.FEATURE_SLOPE, Boolean.valueOf(true));
		this.featureDefaults.put(Feature.FEATURE_SPEED, Boolean.valueOf(true));
		this.featureDefaults.put(Feature.FEATURE_SLOPE, Boolean.valueOf(true));
		this.featureDefaults.put(Feature.FEATURE_POWER, Boolean.valueOf(true));
		this.featureDefaults.put(Feature.FEATURE_CADENCE, Boolean.valueOf(true));

	}
}
