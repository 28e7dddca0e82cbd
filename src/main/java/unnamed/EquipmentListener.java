/*
 * Receives newly built equipment along with its numeric model code.
 */
package unnamed;

public interface EquipmentListener {

	void onEquipmentCreated(Trainer equipment, int equipmentModelCode);

}
