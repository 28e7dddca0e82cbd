/*
 * Configures a BLE trainer as a bike. Slope and speed are switched on in featureEnabled, and five
 * features are marked in featureDefaults. The equipment type is set to TYPE_BIKE, which is the
 * only type for which BleTrainer writes speed targets, and the trainer is marked active.
 */
package unnamed;

import android.content.Context;

import static unnamed.Trainer.EquipmentType.TYPE_BIKE;
import static unnamed.Trainer.Feature.FEATURE_CADENCE;
import static unnamed.Trainer.Feature.FEATURE_HEART_RATE;
import static unnamed.Trainer.Feature.FEATURE_POWER;
import static unnamed.Trainer.Feature.FEATURE_SLOPE;
import static unnamed.Trainer.Feature.FEATURE_SPEED;

public final class BikeTrainer extends BleTrainer {
    public BikeTrainer(Context context, String address) {
        super(context, address);

        featureEnabled.put(FEATURE_SLOPE, true);
        featureEnabled.put(FEATURE_SPEED, true);
        featureDefaults.put(FEATURE_SPEED, true);
        featureDefaults.put(FEATURE_CADENCE, true);
        featureDefaults.put(FEATURE_SLOPE, true);
        featureDefaults.put(FEATURE_HEART_RATE, true);
        featureDefaults.put(FEATURE_POWER, true);

        equipmentType = TYPE_BIKE;
        active = true;
    }
}
