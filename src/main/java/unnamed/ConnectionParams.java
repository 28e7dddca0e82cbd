/*
 * Base description of a sensor connection: a network type, a sensor kind and a device name, plus a
 * live RSSI reading. Instances are written to JSON by serialize and rebuilt by deserialize, which
 * reads networkType and dispatches to the matching subclass constructor; each subclass extends
 * toJson and its JSON constructor with its own keys, so the two must stay in step. Supported
 * capabilities are the subclass's built-in set plus any recorded in CapabilityStore under
 * getIdentifier.
 */
package unnamed;

import android.content.Context;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Capability.CapabilityType;

public abstract class ConnectionParams {

	protected final AntSensors.BleDeviceKind sensorType;
	public final AntSensors.DeviceKey networkType;

	/**
	 * Name, derived device type, RSSI and RSSI time; every read and write locks this object, so a
	 * reader never sees an RSSI paired with the wrong timestamp.
	 */
	private final ConnectionState state = new ConnectionState();

	private final static Logger LOG = new Logger("ConnectionParams");

	protected ConnectionParams(AntSensors.DeviceKey networkType, AntSensors.BleDeviceKind sensorType, String name) {
		this.networkType = networkType;
		this.sensorType = sensorType;
		// A null name becomes "" with a null device type instead of running the name lookup.
		if (name != null) {
			this.state.name = name;
			this.state.deviceType = ProductType.fromDeviceName(state.name);
		} else {
			this.state.name = "";
			this.state.deviceType = null;
		}
	}

	/**
	 * Requires the networkType, sensorType and deviceName keys; a missing key or unknown enum name
	 * is rethrown unchecked, so no object is built with unset final fields.
	 */
	protected ConnectionParams(JSONObject object) {
		try {
			String type = object.getString("networkType");
			assert type != null;
			this.networkType = Enum.valueOf(AntSensors.DeviceKey.class, type);

			type = object.getString("sensorType");
			assert type != null;
			this.sensorType = Enum.valueOf(AntSensors.BleDeviceKind.class, type);

			String name = object.getString("deviceName");
			assert name != null;

			this.state.name = name;
			this.state.deviceType = ProductType.fromDeviceName(state.name);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Equality uses only the runtime class, network type and sensor type; name, RSSI and
	 * identifier are ignored, matching hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConnectionParams other = (ConnectionParams) obj;
		if (networkType != other.networkType)
			return false;
		if (sensorType != other.sensorType)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return getName() + " " + sensorType;
	}
	
	/**
	 * Returns a new set on each call; the HashSet drops duplicates when a stored capability
	 * repeats a built-in one.
	 */
	public final Collection<CapabilityType> getSupportedCapabilities(Context context) {
		Set<CapabilityType> capabilities = new HashSet<>();
		capabilities.addAll(baseCapabilities());
		CapabilityStore.loadCapabilities(context, this, capabilities);
		return capabilities;
	}
	
	protected abstract Collection<CapabilityType> baseCapabilities();

	/**
	 * A Unique ID that identifies this specific connection/sensor
	 */
	public abstract String getIdentifier();

	public final String getName() {
		synchronized (state) {
			return state.name;
		}
	}

	/**
	 * The device type derived from the device name, or null if there is no name.
	 */
	protected final ProductType getDeviceTypeFromName() {
		synchronized (state) {
			return state.deviceType;
		}
	}

	public abstract ProductType getDeviceType();

	public final int getRssi() {
		synchronized (state) {
			return state.rssi;
		}
	}

	public final Timestamp2 getRssiTimestamp() {
		synchronized (state) {
			return state.rssiTimestamp;
		}
	}

	public final AntSensors.BleDeviceKind getSensorType() {
		return sensorType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + networkType.hashCode();
		result = prime * result + sensorType.hashCode();
		return result;
	}

	/**
	 * Set the current RSSI of the device and record the timestamp.
	 * Returns true if the RSSI changed.
	 */
	public final boolean setRssi(int newRssi) {
		LOG.verbose("setRssi", newRssi);
		synchronized (state) {
			// Compared before the overwrite; the timestamp is refreshed even when the value is
			// unchanged.
			boolean changed = state.rssi != newRssi;
			state.rssi = newRssi;
			state.rssiTimestamp = Timestamp2.now();
			return changed;
		}
	}

	/*
	 * Persistence stuff
	 */

	protected JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("networkType", networkType.name());
		object.put("sensorType", sensorType.name());
		object.put("deviceName", getName());
		return object;
	}

	/**
	 * Returns null when JSON building fails, so callers must handle a null result.
	 */
	public final String serialize() {
		try {
			String s = toJson().toString();
			LOG.debug("serialize", s);
			return s;
		} catch (JSONException e) {
			LOG.logStackTrace("serialize", e.getMessage());
			return null;
		}
	}

	public static ConnectionParams deserialize(String serialized) {
		try {
			return fromJsonObject(new JSONObject(serialized));
		} catch (JSONException e) {
			LOG.logStackTrace("deserialize", e.getMessage());
			return null;
		}
	}

	/**
	 * Dispatches on networkType: ANT and ANT_SHIMANO to AntConnectionInfo, INTERNAL further by
	 * sensorType, the rest to their own classes. Exceptions are logged and give null, but the
	 * AssertionError for an unlisted internal sensor is an Error and escapes the catch.
	 */
	private static ConnectionParams fromJsonObject(JSONObject object) {
		try {
			final String networkTypeString = object.getString("networkType");
			assert networkTypeString != null;
			final AntSensors.DeviceKey networkType = Enum.valueOf(AntSensors.DeviceKey.class, networkTypeString);

			switch (networkType) {
				case ANT:
				case ANT_SHIMANO:
					return AntConnectionInfo.fromJsonObject(object);
				case BTLE:
					return new BtleConnectionParams(object);

				case INTERNAL:
					final String sensorTypeString = object.getString("sensorType");
					assert sensorTypeString != null;
					final AntSensors.BleDeviceKind sensorType = Enum.valueOf(AntSensors.BleDeviceKind.class, sensorTypeString);
					switch (sensorType) {
						case ACCEL:
							return new AccelerometerConnectionParams(object);
						case BAROM:
							return new BarometerConnectionParams(object);
						case TEMP:
							return new TempConnectionParams(object);
						default:
							throw new AssertionError();
					}
				case SIM:
					return new SimConnectionParams(object);
				case GPS:
					return new GpsConnectionParams(object);
				default:
					// If Logger.fail returns, control leaves the switch and the method returns
					// null.
					Logger.fail("Invalid networkType", networkType);
			}

		} catch (Exception e) {
			LOG.logStackTrace("deserialize", e.getMessage());
		}

		return null;
	}

	// Rethrows the given throwable unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Defaults until set: RSSI 0, with the timestamp taken at creation.
	 */
	static final class ConnectionState {

		String name = "";

		ProductType deviceType = null;

		int rssi = 0;

		Timestamp2 rssiTimestamp = Timestamp2.now();

	}
}
