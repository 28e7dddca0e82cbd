/*
 * Callback for distance, cadence, active-state, enabled-state and reset changes from a sensor.
 */
package unnamed;

public interface SensorDataListener {

	public void onDistanceChanged(int distance);
	public void onCadenceChanged(int cadence);
	public void onActiveChanged(boolean active, EquipmentLoader.SensorKind sensorKind);
	public void onEnabledChanged(boolean enabled);
	public void onReset();
}
