/*
 * Elliptical variant with the same slope-to-level mapping as the bike. It sends a level from 1 to
 * 24 to the controller on the UI thread when the slope has changed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public final class EllipticalEquipment5 extends BaseBleEquipment {
	
	@Override
	public final void applySlope() {
		float ftmLevel;
		if (ftmManager == null) {
			return;
		}
		new StringBuilder("ftm isBRE ").append(ftmManager.isBike());
		new StringBuilder("ftm status is ").append(ftmManager.getFtmStatus());
		new StringBuilder("ftm level is ").append(ftmManager.level);
		if (ftmManager != null && previousSlope != slope) {
			final double currentSlope = slope;
			// The level is round(slope*1.5+8). For example, slope 4 gives 14, slope 2.5 gives 12,
			// which becomes 13, and slope -8 gives -4, which is raised to 1.
			float roundedSlope = Math.round(slope == 0 ? 8.0f : (float) ((float)(slope * 1.5) + 8.0f));
			if (roundedSlope == 12) {
				roundedSlope = 13;
			}

			// Values of 1 or less become 1, which gives the same result as clamping only values of
			// 0 or less.
			if (roundedSlope <= 1) {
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
	
	public EllipticalEquipment5(Context context, String address) {
		super(context, address);
		equipmentType = EquipmentType.TYPE_ELLIPTICAL;
		active = true;
		this.featureEnabled.put(Feature.FEATURE_SLOPE, true);
		this.featureDefaults.put(Feature.FEATURE_SPEED, true);
		this.featureDefaults.put(Feature.FEATURE_SLOPE, true);
		this.featureDefaults.put(Feature.FEATURE_POWER, true);
		this.featureDefaults.put(Feature.FEATURE_CADENCE, true);

	}
}
