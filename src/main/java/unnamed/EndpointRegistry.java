/*
 * Maps each endpoint type to a three-string array; only INTERVAL is registered, so looking up
 * HEART_RATE returns null.
 */
package unnamed;

import java.util.HashMap;

public final class EndpointRegistry {
	private HashMap<EndpointType, String[]> endpoints = new HashMap();

	public EndpointRegistry() {
		this.endpoints.put(EndpointType.INTERVAL, new String[]{"training/getIntervalPrograms", "", "{Interval}"});
	}

	public final String[] getEndpoints(EndpointType endpointType) {
		return this.endpoints.get(endpointType);
	}

	public enum EndpointType {
		INTERVAL, HEART_RATE;

	}
}
