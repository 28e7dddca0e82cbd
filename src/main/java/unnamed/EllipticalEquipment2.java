/*
 * Elliptical equipment driven by sampled readings; each cadence reading is scaled by 60, so 2
 * becomes 120.
 */
package unnamed;

public final class EllipticalEquipment2 extends SampledEquipment {
    public EllipticalEquipment2() {
        super();

        equipmentType = EquipmentType.TYPE_ELLIPTICAL;
    }

    @Override
    public final void onCadence(float cadence) { super.onCadence(60f * cadence); }
}
