/*
 * Base Handler that reaches its owner only through a WeakReference, so ownerRef.get() may return
 * null.
 */
package unnamed;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    protected WeakReference<T> ownerRef;

    public WeakHandler(final T instance) {
        ownerRef = new WeakReference<T>(instance);
    }
}
