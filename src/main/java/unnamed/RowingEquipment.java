/*
 * Rowing machine driven by sampled readings; enables cadence by default and scales each cadence
 * reading by 60, so 0.5 becomes 30.
 */
package unnamed;

public final class RowingEquipment extends SampledEquipment {
    public RowingEquipment() {
        super();

        featureDefaults.put(Feature.FEATURE_CADENCE, true);
        equipmentType = EquipmentType.TYPE_ROWING_MACHINE;
    }

    @Override
    public final void onCadence(float cadence) { super.onCadence(60f * cadence); }
}
