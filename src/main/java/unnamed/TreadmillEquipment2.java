/*
 * Treadmill driven by sampled readings, with each cadence reading scaled by 60 and a settable
 * speed multiplier.
 */
package unnamed;

public final class TreadmillEquipment2 extends SampledEquipment {
    public TreadmillEquipment2() {
        super();

        equipmentType = EquipmentType.TYPE_TREADMILL;
    }

    @Override
    public final void onCadence(float cadence) { super.onCadence(60f * cadence); }

    /**
     * Replaces the default of 21: with a factor of 30, an average effort of 0.5 gives a speed of
     * 15.
     */
    public final void setSpeedFactor(int factor) { speedFactor = factor; }
}
