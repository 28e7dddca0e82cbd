/*
 * Records extra capabilities per connection in a private shared-preferences file whose name ends
 * with the connection identifier. Each capability is a boolean key named after the enum constant.
 * Loading adds each key that names a known capability to a caller's set, and logs and skips any
 * key that does not.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import unnamed.Capability.CapabilityType;

/**
 * Persistent storage, in shared preferences, of capabilities recorded for a connection.
 */
public final class CapabilityStore {
	
	private static final Logger LOG = new Logger("CapabilityStore");

	public static void setCapability(Context context, ConnectionParams params, CapabilityType type) {
		// commit writes synchronously before returning, so a load that follows sees the new key.
		getPreferences(context, params).edit().putBoolean(type.name(), true).commit();
	}
	
	static void loadCapabilities(Context context, ConnectionParams params, Set<CapabilityType> populate) {
		// Only key names are read; a key's stored boolean value is never checked.
		for (String name : getPreferences(context, params).getAll().keySet())
			try {
				// An unknown name throws IllegalArgumentException, which is caught so one stale
				// key does not stop the rest from loading.
				CapabilityType type = Enum.valueOf(CapabilityType.class, name);
				populate.add(type);
			} catch (Exception e) {
				LOG.error("populate Exception", e.getMessage());
				e.printStackTrace();
			}
	}
	
	private static SharedPreferences getPreferences(Context context, ConnectionParams params) {
		return context.getSharedPreferences("com.wahoofitness.connector.conn.connections.params.CapabilityStore-"
				+ params.getIdentifier(), Context.MODE_PRIVATE);
	}
	
}
