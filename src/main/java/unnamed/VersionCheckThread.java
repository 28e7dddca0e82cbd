package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread checking whether the application version is up to date
 */
public final class VersionCheckThread extends Thread {
    /**
     * API Client to use
     */
    final ApiClient client;

    /**
     * Current application version to check against
     */
    final String appVersion;

    /**
     * Create an instance of the VersionCheckThread
     *
     * @param client     API client to use for requests
     * @param appVersion Current version to use for compare
     */
    public VersionCheckThread(ApiClient client, String appVersion) {
        this.client = client;
        this.appVersion = appVersion;
    }

    @Override
    public final void run() {
        // The response key is therefore "applicationGetVersion".
        Object result = client.request("application/getVersion", null, null);

        if (result != null) {
            JSONObject jsonResultObject = (JSONObject) result;

            try {
                String forcedVersion = jsonResultObject.getString("forced");
                String recommendedVersion = jsonResultObject.getString("recommended");

                // Check if app version needs to be forced/recommended updated
                int liesThanForced = AppUtils.compareVersions(appVersion, forcedVersion);
                int liesThanRecommended = AppUtils.compareVersions(appVersion, recommendedVersion);

                if (liesThanForced < 0) {
                    // client.listener must be set before this thread starts; it is dereferenced
                    // unchecked.
                    client.listener.onError(4, null);
                } else if (liesThanRecommended < 0) {
                    client.listener.onRecommendedUpdate();
                } else {
                    client.listener.onUpToDate();
                }

                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached on a null result or a missing "forced" or "recommended" key.
        client.listener.onError(0, null);
    }
}
