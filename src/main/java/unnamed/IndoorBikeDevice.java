/*
 * Sets up the bike reader as bike equipment with slope control enabled, marked active from
 * construction.
 */
package unnamed;

import android.content.Context;

public final class IndoorBikeDevice extends BikeDevice2
{
    public IndoorBikeDevice(Context context, String url)
    {
        super(context, url);

        equipmentType = Trainer.EquipmentType.TYPE_BIKE;

        featureEnabled.put(Trainer.Feature.FEATURE_SLOPE, true);

        active = true;
    }
}
