/*
 * Mutable settings record for one configured sensor, defaulting to channel 1, disabled and SPEED
 * kind.
 */
package unnamed;

public final class SensorConfig {
	public Trainer.ProtocolType sensorInfo;
	public String address;
	public String deviceName;
	public int deviceNumber;
	public String description;
	public int channel = 1;
	public boolean enabled = false;
	public String note="";
	public EquipmentLoader.SensorKind sensorKind=EquipmentLoader.SensorKind.SPEED;
}
