/*
 * Checks for a firmware upgrade in two steps: the caller assembles request parameters, then
 * checkUpgrade sends them on a new thread and compares the answer. Only a newer version reaches
 * the abstract callback, on that background thread, so subclasses must move any UI work elsewhere.
 * A missing answer, a missing version or a revision that cannot be compared is logged, and nothing
 * else happens.
 */
package unnamed;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server, through the app's API client, for the newest firmware of a device (found by its
 * device information, or by product name for legacy devices) and compares it with the revision the
 * device reports. A newer firmware is handed to onFirmwareUpgradeRequired with its download URL.
 */
public abstract class DeviceInfoChecker {
    public static final Logger LOG = new Logger("DeviceInfoChecker");

    /** The API command that answers {"version", "url"} for the request's parameters. */
    static final String COMMAND = "firmware/latest";

    public final ProductType productType;
    /**
     * Each checker gets its own factory, used to build the parameter list that checkUpgrade takes.
     */
    public final RequestFactory apiClient = new RequestFactory();
    final Context context;

    public DeviceInfoChecker(Context context, ProductType productType) {
        this.context = context;
        this.productType = productType;
    }

    /** Called on the checker's thread when the server has a newer firmware than the device. */
    protected abstract void onFirmwareUpgradeRequired(String newFirmware, String url);

    /** The product name the server knows the firmware by, or null if it has none. */
    public static String productName(ProductType productType) {
        // Falls back to null when FeatureSupport does not enable the check, so callers must handle
        // a missing name.
        return FeatureSupport.isCheckEnabled(productType) ? productType.name() : null;
    }

    /**
     * Starts the check in the background. False when there is no firmware revision to compare.
     */
    public final boolean checkUpgrade(final List<NameValuePair> request, final String firmwareRevision) {
        // An empty revision counts as missing, so no thread starts.
        if (firmwareRevision == null || firmwareRevision.isEmpty()) {
            LOG.error("checkUpgrade no firmware revision");
            return false;
        }
        new Thread("DeviceInfoChecker") {
            @Override
            public void run() {
                Object response = ApiClient.getInstance().request(COMMAND, request, null);
                // Any other result, null included, is treated as no answer.
                if (!(response instanceof JSONObject)) {
                    LOG.error("checkUpgrade no answer for", productType);
                    return;
                }
                JSONObject latest = (JSONObject) response;
                // A missing "version" becomes null and falls into the up-to-date branch.
                String version = latest.optString("version", null);
                try {
                    // Only a negative comparison, with the device's revision first, triggers the
                    // callback; equal or higher revisions do not.
                    if (version != null && AppUtils.compareVersions(firmwareRevision, version) < 0) {
                        LOG.info("checkUpgrade newer firmware", firmwareRevision, "->", version);
                        // The URL is null when the answer lacks "url".
                        onFirmwareUpgradeRequired(version, latest.optString("url", null));
                    } else {
                        LOG.debug("checkUpgrade firmware up to date", firmwareRevision);
                    }
                } catch (NumberFormatException e) {
                    // Catches only NumberFormatException; any other exception from the comparison
                    // ends the thread.
                    LOG.error("checkUpgrade cannot compare", firmwareRevision, version);
                }
            }
        }.start();
        // True means the check started, not that an upgrade exists.
        return true;
    }

    /** Builds the parameters of one check request. */
    public static final class RequestFactory {
        public Request newRequest() {
            return new Request();
        }
    }

    public static final class Request {
        private final List<NameValuePair> params = new ArrayList<>();

        /**
         * Parameters keep their order, and a repeated name is added again rather than replaced.
         */
        public Request withParam(String name, String value) {
            params.add(new BasicNameValuePair(name, value));
            return this;
        }

        public List<NameValuePair> build() {
            // Returns the builder's own list, so a later withParam call changes a list already
            // handed out.
            return params;
        }
    }
}
