/*
 * Describes the device's built-in accelerometer as a sensor connection. Every instance reports the
 * same identifier and product type and offers only the Accelerometer capability, so any two
 * instances stand for the same sensor. Everything it persists comes from SensorConnectionParams2,
 * since toJson adds no keys of its own.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Capability.CapabilityType;
import unnamed.AntSensors.BleDeviceKind;

/**
 * Represents a connection to the internal accelerometer
 */
public final class AccelerometerConnectionParams extends SensorConnectionParams2 {

	/**
	 * Shared fixed-size list that baseCapabilities returns for every instance.
	 */
	private static final Collection<CapabilityType> ACCELEROMETER_DATA_TYPES = Arrays.asList(CapabilityType.Accelerometer);

	public AccelerometerConnectionParams() {
		super(BleDeviceKind.ACCEL, "ACCELEROMETER");
	}

	protected AccelerometerConnectionParams(JSONObject json) {
		super(json);
	}

	@Override
	public final String getIdentifier() {
		return "INTERNAL_ACCELEROMETER";
	}

	@Override
	public final ProductType getDeviceType() {
		return ProductType.INTERNAL_ACCELEROMETER;
	}

	@Override
	protected final Collection<CapabilityType> baseCapabilities() {
		return ACCELEROMETER_DATA_TYPES;
	}

	@Override
	protected final JSONObject toJson() throws JSONException {
		return super.toJson();
	}

	@Override
	public final String toString() {
		return "AccelConnectionParams [" + super.toString() + "]";
	}
}
