/*
 * Base for internal sensors: fixes the network type to INTERNAL and adds a sample period, 3 unless
 * read from JSON, that toJson writes and the JSON constructor requires.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SensorConnectionParams2 extends ConnectionParams {

	/**
	 * Public and mutable, and not part of equals or hashCode.
	 */
	public int samplePeriod = 3;

    SensorConnectionParams2(AntSensors.BleDeviceKind sensorType, String name) {
        super(AntSensors.DeviceKey.INTERNAL, sensorType, name);
    }

	protected SensorConnectionParams2(JSONObject json) {
		super(json);
		try {
			// A missing samplePeriod key throws JSONException, rethrown unchecked, so the whole
			// deserialization fails.
			samplePeriod = json.getInt("samplePeriod");
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	protected JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		json.put("samplePeriod", samplePeriod);
		return json;
	}
	
	@Override
	public String toString() {
		return super.toString() + "samplePeriod=" + samplePeriod;
	}

	// Rethrows the given throwable unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
