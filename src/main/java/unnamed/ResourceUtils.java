/*
 * Looks up an Android resource id by name, type and package, returning -1 if the lookup throws.
 */
package unnamed;

import android.content.Context;

public final class ResourceUtils {

    public static int getResourceId(Context context, String resName, String resType, String packageName) {
        // -1 is returned only when the lookup throws; getIdentifier itself returns 0 for a name
        // that is not found.
        int resId = -1;
        try {
            resId = context.getResources().getIdentifier(resName,
                    resType,
                    packageName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resId;
    }
}
