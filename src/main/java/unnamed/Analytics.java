/*
 * Static helpers that turn app events into analytics sends. Each public method builds an action
 * name and a label, usually from an enum name and the product type, plus an optional numeric
 * value, and passes them to send. send reads the shared tracker through the synchronized
 * getTracker and does nothing while it is null. When a tracker is set, send logs the event and
 * derives a label that gains "-dev" in debuggable builds. sendError also writes the formatted
 * message to the logger.
 */
package unnamed;

import android.content.Context;

@SuppressWarnings({"JavaDoc", "ConstantConditions"})
public abstract class Analytics {

    /**
     * Interface that represents analytics tracker.
     */
    public interface AnalyticsTracker {
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Public static methods

    public static void sendBtConnected(Context context, ProductType productType) {
        // The product type's enum name is the label; a null value marks the event as carrying no
        // number.
        String name = productType.name();
        assert name != null;
        send(context, "btConnected", name, /*value*/ null);
    }

    public static void sendDeviceError(Context context, ProductType productType, Connector.ConnectionEvent errorEvent) {
        // Both objects go through string conversion, so event E for product P gives the label "E
        // (P)".
        send(context, "deviceError", errorEvent + " (" + productType + ")", /*value*/ null);
    }

    public static void sendDiscoveredDevice(Context context, ProductType productType) {
        String name = productType.name();
        assert name != null;
        send(context, "discoveredDevice", name, /*value*/ null);
    }

    /**
     * Reports an error event.
     */
    public static void sendError(Context context, String className, String methodName, Object... more) {
        // Builds the "class.method: " prefix; for example ("Svc", "run", 5, "x") becomes "Svc.run:
        // 5 x " before trimming.
        StringBuilder sb = new StringBuilder().append(className).append(".").append(methodName).append(": ");
        // Every extra is appended, separated by spaces.
        for (int i = 0; i < more.length; i++) {

            sb.append(more[i]).append(" ");
        }

        // Trimming drops the space after the last extra, or after the colon when there are no
        // extras, which gives "Svc.run:".
        String error = sb.toString().trim();
        send(context, "error", error, /*value*/ null);
        logger.error("error", className, error);
    }

    public static void sendFirmwareUpgradeResultCp(Context context, ProductType productType, String cpUpgradeResult) {
        send(context, "firmwareUpgradeResultCp",
                cpUpgradeResult + " (" + productType.name() + ")", /*value*/ null);
    }

    public static void sendFirmwareUpgradeResultDfu(Context context, ProductType productType, String dfuResult,
            int errno) {
        // errno is multiplied by 10000 as an int and then widened by the + 0L, so errno 3 sends
        // 30000.
        send(context, "firmwareUpgradeResultDfu",
                dfuResult + " (" + productType.name() + ")", /*value*/ errno * 10000 + 0L);
    }

    public static void sendFirmwareUpgradeTime(Context context, ProductType productType, long timeSeconds) {
        String name = productType.name();
        assert name != null;
        send(context, "firmwareUpgradeTime", name, timeSeconds);
    }

    public static void sendRflktLoadResult(Context context, ProductType productType, RflktLoader.LoadResult loadResult) {
        send(context, "rflktLoadResult", loadResult + " (" + productType.name() + ")", /*value*/ null);
    }

    public static void sendRunCalibrationResult(Context context, CalibrationRunner.CalibrationResult calibrationResult) {
        String name = calibrationResult.name();
        assert name != null;
        send(context, "runCalibrationResult", name, /*value*/ null);
    }

    public static void sendRunCalibrationValue(Context context, double shiftMethod) {
        // Scales to hundredths and truncates toward zero: 1.257 sends 125 and -0.457 sends -45.
        send(context, "runCalibrationValue", "shiftMethod", (long) (shiftMethod * 100.0));
    }

    public static void sendSpindownComplete(Context context, ProductType productType, long value) {
        String name = productType.name();
        assert name != null;
        send(context, "spindownComplete", name, value);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Private classes and fields

    private static final Logger logger = new Logger("GoogleAnalytics");
    private static AnalyticsTracker tracker;

    /////////////////////////////////////////////////////////////////////////////////////
    // Private static methods

    private static synchronized AnalyticsTracker getTracker() {

        // Synchronized on the class, so this read is ordered with any other synchronized static
        // access to tracker.
        return tracker;
    }

    private static void send(Context context, final String action, final String name, final Long value) {

        // The local copy means the null check and any later use see the same tracker even if the
        // field changes meanwhile.
        final AnalyticsTracker tracker = getTracker();
        if (tracker != null) {

            logger.verbose("send action=", action, "name=", name, "value=", value);
            // For example, action "error" becomes "error-dev" when AppEnvironment reports the app
            // as debuggable.
            final String label = action + (AppEnvironment.isDebuggable(context) ? "-dev" : "");
        }
    }


}
