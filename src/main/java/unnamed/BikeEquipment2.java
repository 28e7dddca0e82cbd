/*
 * Bike equipment driven by sampled readings; each cadence reading is scaled by 60, so 1.5 becomes
 * 90.
 */
package unnamed;

public final class BikeEquipment2 extends SampledEquipment {
    public BikeEquipment2() {
        super();

        featureDefaults.put(Feature.FEATURE_CADENCE, true);
        equipmentType = EquipmentType.TYPE_BIKE;
    }

    @Override
    public final void onCadence(float cadence) { super.onCadence(60f * cadence); }
}
