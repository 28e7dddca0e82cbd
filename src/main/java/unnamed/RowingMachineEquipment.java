/*
 * Rowing-machine equipment that enables slope and all seven sensor defaults, including cadence and
 * power. Its slope hook is empty, so slope changes are never sent to the machine.
 */
package unnamed;

public final class RowingMachineEquipment extends EquipmentBase {

	public RowingMachineEquipment(String address) {
		super(address);
			this.equipmentType = EquipmentType.TYPE_ROWING_MACHINE;
			featureEnabled.put( Feature.FEATURE_SLOPE, true);
			
			featureDefaults.put( Feature.FEATURE_CADENCE, true);
			featureDefaults.put( Feature.FEATURE_CALORIE, true);
			featureDefaults.put( Feature.FEATURE_DISTANCE, true);
			featureDefaults.put( Feature.FEATURE_HEART_RATE, true);
			featureDefaults.put( Feature.FEATURE_SLOPE, true);
			featureDefaults.put( Feature.FEATURE_SPEED, true);
			featureDefaults.put( Feature.FEATURE_POWER, true);			
	}
	
	@Override
	public void adjustSlope() {}

}
