package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

@SuppressWarnings({"NestedAssignment","JavaDoc"})
final class PackageInfoUtil {

    /**
     * Get android package info.
     *
     * @param context
     *            context used to reach the package manager
     * @param packageName
     *            valid package name
     *
     * @return android package info, if package does not exist, returns null
     */
    static PackageInfo queryPackageInfo(Context context, String packageName) {

        PackageInfo packageInfo = null;
        try {

            // Flags 0 request no optional data, but the basic fields such as versionName are still
            // filled.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        // The exception is swallowed, so callers test for null instead of catching
        // NameNotFoundException.
        return packageInfo;
    }

}
