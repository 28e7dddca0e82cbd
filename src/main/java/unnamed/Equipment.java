/*
 * Holds one equipment row plus the per-profile primary flag, with predicates that classify the
 * equipment by fixed values of jalriliaEquipmentId.
 */
package unnamed;

public final class Equipment {

    public long id;
    public String name;
    public String connectionString;
    public int jalriliaEquipmentId;
    public String uniqueId;
    /**
     * Not a column of the equipment table; EquipmentDao copies it from
     * profile_equipment.pre_primary.
     */
    public boolean primary = false;

    public final boolean isSmartTrainer() {
        return this.jalriliaEquipmentId == 2 || this.jalriliaEquipmentId == 25;
    }

    public final boolean isPowerMeter() {
        return this.jalriliaEquipmentId == 3
                || this.jalriliaEquipmentId == 1
                || this.jalriliaEquipmentId == 12
                || this.jalriliaEquipmentId == 13;
    }

    public final boolean isCadenceSensor() {
        return this.jalriliaEquipmentId == 14 || this.jalriliaEquipmentId == 15;
    }

}
