/*
 * Callback that receives a sensor configuration.
 */
package unnamed;

public interface SensorConfigListener {
	public void onSensorConfigured(SensorConfig config);
}
