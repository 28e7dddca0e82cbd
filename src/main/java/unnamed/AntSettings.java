/*
 * Reads one integer from a multi-process SharedPreferences file named after the calling app's
 * package, returning 10 when the value is absent. getSetting only delegates to readSetting, which
 * holds a static lock while it opens the file and reads the value.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class AntSettings {

    // //////////////////////////////////////////////////////////////////////////////
    // STATICS

    /**
     * Returns the stored ANT setting, 10 if it is not set.
     */

    public static final int getSetting(Context context) {
        return readSetting(context);
    }

    // //////////////////////////////////////////////////////////////////////////////
    // PRIVATE STATICS

    private static final Object lock = new Object();

    private static final int readSetting(Context context) {

        synchronized (lock) {
            String pkgName = context.getPackageName();

            String name = pkgName + ".wahoofitness.settings.ant";
            int mode = Context.MODE_MULTI_PROCESS;
            SharedPreferences sp = context.getSharedPreferences(name, mode);

            String key = "";
            int defValue = 10;

            return sp.getInt(key, defValue);
        }
    }
}
