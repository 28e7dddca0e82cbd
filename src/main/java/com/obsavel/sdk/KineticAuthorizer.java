/*
 * Keeps one process-wide authorization state for an API key and reports device usage to a remote
 * server over HTTP. authorize stores a new key and calls refreshAuthorization, which posts the key
 * on a background thread; that thread later sets status and lastAuthorizedAt, so callers see the
 * status as it stood before the reply. verify throws when the key is rejected or absent.
 * markDevice refreshes authorization first, then posts device details at most once a week. Both
 * requests go to server(), and their errors are swallowed.
 */
package com.obsavel.sdk;

import com.obsavel.sdk.exceptions.APIKeyException;

import java.io.OutputStream;
import java.net.URL;
import java.net.HttpURLConnection;

public enum KineticAuthorizer {
    INSTANCE;

    /**
     * Written by the background authorize thread and read by authorize and verify.
     */
    private KineticSDK.APIStatus status = KineticSDK.APIStatus.Unknown;
    private String apiKey = null;

    // rate limiting
    private boolean requestInFlight = false;
    /**
     * Seconds since the epoch of the last answered authorize request; 0 means none yet, so the
     * first weekly check always passes.
     */
    private double lastAuthorizedAt = 0;
    private double lastMarkedAt = 0;

    /**
     * Each byte becomes two lowercase hex digits, negative bytes as unsigned, so {0x0f, -1} gives
     * "0fff".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte aByte : bytes) {
            String hex = String.format("%02x", aByte);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    // escapes backslashes and quotes so a value cannot break out of its JSON string
    private static String jsonEscape(String value) {
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    private void refreshAuthorization() {
        // only refresh if a week has passed for authorized status
        if (currentTimeSeconds() - lastAuthorizedAt < 7 * 24 * 60 * 60 || requestInFlight) {
            return;
        }

        if (apiKey == null) {
            // A missing key is rejected without contacting the server.
            status = KineticSDK.APIStatus.Rejected;
            return;
        }

        // Before any reply, this resets a Rejected status left by an earlier null key.
        if (lastAuthorizedAt == 0) {
            status = KineticSDK.APIStatus.Unknown;
        }

        String jsonbody = "{\"sdkVersion\":\"2.0.1" +
                "\",\"apiKey\":\"" + jsonEscape(apiKey) + "\"}";
        final KineticAuthorizer self = this;
        final String body = jsonbody;

        Thread request = new Thread() {
            @Override
            public final void run() {
                self.requestInFlight = true;
                try {
                    URL url = new URL(server() + "/api/v1/sdk/authorize");

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestMethod("POST");

                    OutputStream wr = con.getOutputStream();
                    wr.write(body.getBytes("UTF-8"));
                    wr.close();

                    // Only 200 and 401 change status; any other code still records the time, so
                    // the next attempt waits a week.
                    int status = con.getResponseCode();
                    if (status == 200) {
                        self.status = KineticSDK.APIStatus.Authorized;
                    } else if (status == 401) {
                        self.status = KineticSDK.APIStatus.Rejected;
                    }

                    // An exception skips this line, so the next call retries.
                    self.lastAuthorizedAt = currentTimeSeconds();
                } catch (Exception ignored) {

                }

                // Cleared after both success and failure.
                self.requestInFlight = false;
            }
        };
        request.start();
    }

    /**
     * The authorization server; the system property kinetic.server points it elsewhere.
     */
    private static String server() {
        return System.getProperty("kinetic.server", "https://developer.example");
    }

    private static double currentTimeSeconds() {
        // Fractional seconds, so 1500 ms gives 1.5.
        return (double) System.currentTimeMillis() / 1000;
    }

    final KineticSDK.APIStatus authorize( String newKey) {
        // A refresh runs only when the key differs; the returned status is usually Unknown on the
        // first call.
        if (apiKey != newKey) {
            apiKey = newKey;
            refreshAuthorization();
        }
        return status;
    }

    final public void verify() throws APIKeyException {
        // If refresh set Rejected for a null key, this message wins over the null-key one.
        if (status == KineticSDK.APIStatus.Rejected) {
            throw new APIKeyException("API Key Rejected");
        }

        if (apiKey == null) {
            throw new APIKeyException("Invalid API Key");
        }
    }

    final public void markDevice(String deviceName, String deviceID) {
        // Refreshing here renews authorization weekly even without a new key.
        this.refreshAuthorization();

        double timestamp = currentTimeSeconds();

        // only mark if a week has passed
        if (timestamp - lastMarkedAt < 7 * 24 * 60 * 60 ) {
            return;
        }

        if (apiKey == null) {
            return;
        }

        // Set before sending, so a failed send is not retried for a week.
        lastMarkedAt = timestamp;

        // The timestamp is written with Double's text form, so 12345678.5 appears as
        // "1.23456785E7".
        String jsonbody = "{\"sdkVersion\":\"2.0.1" +
                "\",\"apiKey\":\"" + jsonEscape(apiKey) +
                "\",\"deviceName\":\"" + jsonEscape(deviceName) +
                "\",\"deviceID\":\"" + jsonEscape(deviceID) +
                "\",\"timestamp\":\"" + timestamp + "\"}";

        final String body = jsonbody;

        Thread request = new Thread() {
            @Override
            public final void run() {
                try {
                    URL url = new URL(server() + "/api/v1/sdk/mark");

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestMethod("POST");

                    OutputStream wr = con.getOutputStream();
                    wr.write(body.getBytes("UTF-8"));
                    wr.close();

                    // Reading the response code completes the request; its value is ignored.
                    con.getResponseCode();
                } catch (Exception ignored) {
                }
            }
        };
        request.start();
    }
}
