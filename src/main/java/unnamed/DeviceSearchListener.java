/*
 * Callback contract for device discovery, reporting search start, devices found or lost, and a
 * missing plugin dependency.
 */
package unnamed;

public interface DeviceSearchListener {
	public void onDeviceFound(Trainer.ProtocolType sensorInfo);
	public void onDeviceLost(Trainer.ProtocolType sensorInfo);
	public void onSearchStarted();
	public void onDependencyMissing(String name, String storeUrl);
}
