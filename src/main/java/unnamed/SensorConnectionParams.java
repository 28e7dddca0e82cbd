/*
 * Connection parameters for an ANT-protocol sensor, identified by its SensorType and device
 * number. The public constructor derives the DeviceKey from the sensor type's network family,
 * while the JSON constructor reads back the keys that toJson writes. Identity rests on the sensor
 * type and device number: equals, hashCode and getIdentifier use them and ignore transmissionType,
 * which only influences getDeviceType.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Capability.CapabilityType;
import unnamed.AntSensors.BleDeviceKind;
import unnamed.AntSensors.DeviceKey;

// Connection parameters of an ANT+ or Shimano sensor
public class SensorConnectionParams extends AntConnectionInfo {

	public final int deviceNumber;
	public final int transmissionType;
	public final SensorType sensorType2;

	public SensorConnectionParams(final int deviceNumber, final int transmissionType, final String connectionName, final SensorType antSensorType, BleDeviceKind kind) {
		// deviceKeyFor runs before any field is set; a family other than ANT_PLUS or SHIMANO
		// throws AssertionError, so no instance is created.
		super(deviceKeyFor(antSensorType.family), kind, connectionName, AntConnectionType.SENSOR);
		this.sensorType2 = antSensorType;
		this.deviceNumber = deviceNumber;
		this.transmissionType = transmissionType;
	}

	protected SensorConnectionParams(AntConnectionType type, JSONObject json) throws JSONException {
		super(type, json);
		final String antSensorSerializedName = json.getString("antSensorTypeSerialized");
		assert antSensorSerializedName != null;
		// Lookup is by serializedName, not by enum name. An unknown name yields null, which
		// becomes a JSONException naming the bad value.
		sensorType2 = SensorType.fromSerializedName(antSensorSerializedName);
		if (null == sensorType2)
			throw new JSONException("Invalid antSensorTypeKey " + antSensorSerializedName);
		// Unlike transmissionType, deviceNumber is required; getInt throws if it is missing.
		deviceNumber = json.getInt("deviceNumber");
		int trans = 0;
		try {
			trans = json.getInt("transmissionType");
		} catch (JSONException e) {
			// missing key: keep the default of 0
		}
		this.transmissionType = trans;
	}

	private static DeviceKey deviceKeyFor(final NetworkType family) {
		switch (family) {
			case ANT_PLUS:
				return DeviceKey.ANT;
			case SHIMANO:
				return DeviceKey.ANT_SHIMANO;
			default:
				throw new AssertionError(family.name());
		}
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!super.equals(o)) return false;
		if (getClass() != o.getClass()) return false;
		SensorConnectionParams other = (SensorConnectionParams) o;
		// transmissionType is left out, so two params that differ only in it compare equal;
		// hashCode omits it as well, keeping the two consistent.
		return sensorType2 == other.sensorType2
				&& deviceNumber == other.deviceNumber;
	}

	@Override
	protected final Collection<CapabilityType> baseCapabilities() {
		// A new HashSet is built on each call, so callers can change the result without touching
		// the enum's shared set.
		final Set<CapabilityType> caps = new HashSet<>(sensorType2.dataTypes);
		return caps;
	}

	@Override
	public final String getIdentifier() {
		// For device number 12345 on a heart rate sensor this yields the prefix followed by
		// -ANTPLUS_HEART_RATE_SENSOR-12345.
		return Constants.ANT_ID_PREFIX + "-" + sensorType2.serializedName + "-" + deviceNumber; //no lleva el nombre del device
	}

	@Override
	public final ProductType getDeviceType() {
		// transmission type 165 on a bike power sensor identifies a Wahoo KICKR
		if (transmissionType == 165 && sensorType2.getDeviceType() == ProductType.GENERIC_BIKE_POWER) return ProductType.WAHOO_KICKR;
		// Throws AssertionError for any sensor type that SensorType.getDeviceType does not map.
		return sensorType2.getDeviceType();
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + sensorType2.hashCode();
		result = 31 * result + deviceNumber;
		return result;
	}

	@Override
	public String toString() {
		return "ANTSensorConnectionParams [" + super.toString() + " devNum=" + deviceNumber + " trans=" + transmissionType + "]";
	}

	@Override
	protected final JSONObject toJson() throws JSONException {
		JSONObject o = super.toJson();
		o.put("antSensorTypeSerialized", sensorType2.serializedName);
		o.put("deviceNumber", deviceNumber);
		o.put("transmissionType", transmissionType);
		return o;
	}
}
