package com.obsavel.sdk;

public class KineticSDK {

    public enum APIStatus {
        Unknown,
        Authorized,
        Rejected
    }

    /**
     * Initializes the SDK with your API key:
     */
    public static APIStatus initialize(String apiKey) {
        // A first check runs in the background, so this usually returns Unknown.
        return KineticAuthorizer.INSTANCE.authorize(apiKey);
    }
}
