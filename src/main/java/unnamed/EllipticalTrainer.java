/*
 * Configures a BLE trainer as an elliptical and marks it active. Slope and speed are switched on
 * in featureEnabled, five features are set in featureDefaults, and the type is TYPE_ELLIPTICAL.
 * BleTrainer writes speed targets only for TYPE_BIKE, so a speed value set here is not sent by
 * that path.
 */
package unnamed;

import android.content.Context;

import static unnamed.Trainer.EquipmentType.TYPE_ELLIPTICAL;
import static unnamed.Trainer.Feature.FEATURE_CADENCE;
import static unnamed.Trainer.Feature.FEATURE_HEART_RATE;
import static unnamed.Trainer.Feature.FEATURE_POWER;
import static unnamed.Trainer.Feature.FEATURE_SLOPE;
import static unnamed.Trainer.Feature.FEATURE_SPEED;

public final class EllipticalTrainer extends BleTrainer {
    public EllipticalTrainer(Context context, String address) {
        super(context, address);

        featureEnabled.put(FEATURE_SLOPE, true);
        featureEnabled.put(FEATURE_SPEED, true);
        featureDefaults.put(FEATURE_SPEED, true);
        featureDefaults.put(FEATURE_CADENCE, true);
        featureDefaults.put(FEATURE_SLOPE, true);
        featureDefaults.put(FEATURE_HEART_RATE, true);
        featureDefaults.put(FEATURE_POWER, true);

        equipmentType = TYPE_ELLIPTICAL;
        active = true;
    }
}
