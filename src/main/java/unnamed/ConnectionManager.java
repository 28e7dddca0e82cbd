/*
 * Holds one process-wide instance that remembers the foreground Activity through a weak reference,
 * so a registered screen can still be garbage-collected.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Keeps the screen that is in the foreground: screens register in onStart and leave in onStop.
 */
public final class ConnectionManager {
    private static ConnectionManager instance;
    private WeakReference<Activity> current;

    private ConnectionManager() {
    }

    /**
     * Created lazily under the class lock; the context argument is not kept.
     */
    public static synchronized ConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public final void register(Activity activity) {
        // Replaces any earlier registration; only the latest screen is held.
        current = new WeakReference<Activity>(activity);
    }

    public final void unregister() {
        current = null;
    }
}
