/*
 * Static helpers that query the Android runtime: whether a permission has been granted, and
 * whether the app was built debuggable, with the debuggable answer cached in a static field after
 * the first call.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class AppEnvironment {
    private static final Logger LOGGER = new Logger("AppEnv");
    private static final List<String> COUNTRY_CODES = Arrays.asList(
            "US", "USA",
            "LR", "LBR",
            "MM", "MMR",
            "GB", "GBR");

    /**
     * Null until the first isDebuggable call; after that the stored answer is returned and the
     * context passed in is no longer read.
     */
    private static Boolean cachedDebuggable;

    public AppEnvironment() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isDebuggable(Context context) {
        if (cachedDebuggable == null) {
            cachedDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return cachedDebuggable;
    }
}
