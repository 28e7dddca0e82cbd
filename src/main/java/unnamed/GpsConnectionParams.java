/*
 * Connection settings for the internal GPS, adding four thresholds to the base fields: minimum
 * time, distance, accuracy and satellite count. All four are required keys when read from JSON and
 * are written back under the same keys, and together they form the identifier. Its only built-in
 * capability is Gps.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Capability.CapabilityType;

public final class GpsConnectionParams extends ConnectionParams {

	/** time in milliseconds */
	public final long minTimeMs;

	/** distance in meters */
	public final float minDistanceMeters;

	/** accuracy in meters */
	public final float minAccuracyMeters;

	/** minimum number of satellites */
	public final int minSatellites;

	/**
	 * Built from all four thresholds, so changing any of them gives a different identifier and a
	 * separate CapabilityStore file.
	 */
	private final String id;

	public GpsConnectionParams(JSONObject jo) {
		super(jo);
		try {
			this.minTimeMs = jo.getLong("minTimeMs");
			// Read as double and narrowed to float, so the value written back may differ slightly
			// from the value read.
			this.minDistanceMeters = (float) jo.getDouble("minDistanceMeters");
			this.minAccuracyMeters = (float) jo.getDouble("minAccuracyMeters");
			this.minSatellites = jo.getInt("minNumberOfSatellites");
			// For example 1000 ms, 5 m, 20 m and 4 satellites give "GPS:1000:5.0:20.0:4", since
			// floats print with a decimal part.
			this.id = "GPS:" + minTimeMs + ":" + minDistanceMeters + ":" + minAccuracyMeters + ":" + minSatellites;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public String getIdentifier() {
		return id;
	}

	@Override
	public ProductType getDeviceType() {
		return ProductType.INTERNAL_GPS;
	}

	@Override
	public String toString() {
		return "GPSConnectionParams [" + super.toString() + " id=" + id + " minAccM=" + minAccuracyMeters + " minDistM=" + minDistanceMeters
				+ " minSats=" + minSatellites + " minTimeMs=" + minTimeMs + "]";
	}

	@Override
	protected Collection<CapabilityType> baseCapabilities() {
		return capabilities;
	}

	@Override
	protected JSONObject toJson() throws JSONException {
		final JSONObject jo = super.toJson();
		jo.put("minTimeMs", minTimeMs);
		jo.put("minDistanceMeters", minDistanceMeters);
		jo.put("minAccuracyMeters", minAccuracyMeters);
		// Key differs from the field name; it must match the key read in the constructor or
		// deserialization throws.
		jo.put("minNumberOfSatellites", minSatellites);
		return jo;
	}

	// Rethrows the given throwable unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static final Collection<CapabilityType> capabilities = Arrays.asList(CapabilityType.Gps);
}
